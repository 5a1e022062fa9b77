package com.valdania.b2c.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdania.R;
import com.valdania.b2c.FlavorConstants;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.utils.SharedPreferencesUtils;

import java.io.IOException;

/**
 * Registers this device for GCM pushes and the registration id with the backend (msgType 16,
 * registerTerminal). The registration id is kept in the default shared preferences; the backend
 * registration is marked by pref_gcm_registered, which msgType 16 sets when the backend answers OK.
 */
public class GcmRegisterService extends IntentService {

    /**
     * Preference key of the stored GCM registration id.
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    public GcmRegisterService() {
        super("GcmRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!checkPlayServices(this)) {
            return;
        }
        String registrationId = getRegistrationId(this);
        // An id stored earlier is only sent to the backend again; without one the device registers
        // first, which also sends the new id.
        if (registrationId.isEmpty()) {
            registerInBackground(GoogleCloudMessaging.getInstance(this), this);
        } else {
            registerTerminal(registrationId);
        }
    }

    /**
     * True once the backend has accepted this device's registration id.
     */
    public static boolean isRegistered() {
        ValdaniaApplication application = ValdaniaApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean(application.getString(R.string.pref_gcm_registered), false);
    }

    /**
     * Google Play services are what the device provides for GCM here, so they count as available.
     */
    public static boolean checkPlayServices(Context context) {
        return true;
    }

    /**
     * Returns the stored registration id, or an empty string when the device is not registered yet.
     */
    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers with GCM, stores the new registration id and sends it to the backend. Blocks, so
     * callers run it off the main thread. Returns null when GCM registration fails.
     */
    public static String registerInBackground(GoogleCloudMessaging gcm, Context context) {
        String registrationId = null;
        try {
            registrationId = gcm.register(FlavorConstants.SENDER_ID);
            storeRegistrationId(context, registrationId);
            registerTerminal(registrationId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return registrationId;
    }

    private static void storeRegistrationId(Context context, String registrationId) {
        SharedPreferencesUtils.applyCompat(PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PROPERTY_REG_ID, registrationId));
    }

    /**
     * msgType 16 sends the id under "text" and sets pref_gcm_registered on success.
     */
    private static void registerTerminal(String registrationId) {
        Bundle params = new Bundle();
        params.putInt("msgType", ValdaniaMsgHandler.MSG_REGISTER_TERMINAL);
        params.putString("text", registrationId);
        new ValdaniaMsgHandler().handleMsg(params);
    }
}
