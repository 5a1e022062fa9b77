/*
 * Checks the user in to a venue from a scanned spot token and then either opens the venue screen
 * or shows an error dialog. onPreExecute checks Play Services and shows a blocking progress
 * dialog. doInBackground makes sure a GCM registration ID exists, then runs the backend calls in
 * order: validate the token, load the spot, check the venue, end any current check-in, pick a
 * language, load code books and venue details, check in, and read the allowed actions. It stores
 * the result in VenuesCache and returns an ErrorCodes value. onPostExecute maps that value to
 * navigation or a dialog, and reads checkInToVenueName and spotToken, which the background step
 * sets.
 */
package com.valdania.b2c.api.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.gcm.GcmRegisterService;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.chekin.CameraCheckInActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.dialog.ThemedDialogTwoButtonsFragment;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.ActivitiesStack;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.client.v01.CodeBookListTO;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueAllowedLanguageTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueStateTypeTO;
import com.valdania.to.operator.v01.VenueTO;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * The Integer result is always an ErrorCodes value, either from the check-in steps or passed
 * through from the check-out step; only the first String parameter is read, as the spot token.
 */
public class CheckInTask extends AsyncTask<String, Void, Integer> {
    /**
     * Set only when the scanned spot belongs to a different venue than the one expected, so the
     * INVALID_SPOT_FOR_VENUE dialog can name it.
     */
    private String checkInToVenueName;
    private ProgressDialog progressDialog;
    String regId;
    GoogleCloudMessaging gcm;
    /**
     * Holds the scanned token once doInBackground starts, so the retry task created from the
     * INVALID_SPOT_FOR_VENUE dialog can check in with the same token.
     */
    private String spotToken = "";
    /**
     * Written on the UI thread in onPreExecute and read in doInBackground; if the check throws, it
     * stays false and the task ends with PLAY_SERVICES.
     */
    private boolean googlePlayServicesAvailable;
    private FragmentActivity activity;
    /**
     * A positive value is the venue the spot must belong to; 0 turns that check off. It is also
     * the key for the cached venue name and for the camera activity in ActivitiesStack.
     */
    private final Long venueId;

    public CheckInTask(FragmentActivity activity, Long venueId) {

        this.activity = activity;
        this.venueId = venueId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // Runs on the UI thread before any network work, because doInBackground only reads the
            // stored flag.
            googlePlayServicesAvailable = GcmRegisterService.checkPlayServices(activity);
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.checking_in));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // dismiss can throw IllegalArgumentException when the dialog's window is no longer
        // attached, for example after the activity is gone, so that exception is ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
        try {
            // Unboxes the result code. A code with no case here, such as an unexpected code passed
            // back from the check-out step, shows nothing.
            switch (code) {
                case ErrorCodes.OK:
                    Intent i = new Intent(activity, VenueActivity.class);
                    // Uses the venue ID from the session that doInBackground just stored, not the
                    // constructor's venueId, which may be 0.
                    i.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(i);
                    activity.finish();
                    break;
                case ErrorCodes.FAILED:
                    ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.request_failed, new ThemedDialogFragment.Callbacks() {
                        public void onOkClick() {
                            tryRestartCamera();
                        }

                        public void onCloseClick() {
                            tryRestartCamera();
                        }
                    });
                    break;
                case ErrorCodes.CONNECTION:
                    ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.check_internet_connection, new ThemedDialogFragment.Callbacks() {
                        public void onOkClick() {
                            tryRestartCamera();
                        }

                        public void onCloseClick() {
                            tryRestartCamera();
                        }
                    });
                    break;
                case ErrorCodes.UNSUPPORTED:
                    ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.cant_check_in, new ThemedDialogFragment.Callbacks() {
                        public void onOkClick() {
                            tryRestartCamera();
                        }

                        public void onCloseClick() {
                            tryRestartCamera();
                        }
                    });
                    break;
                case ErrorCodes.INVALID_SPOT:
                    ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.invalid_spot, new ThemedDialogFragment.Callbacks() {
                        public void onOkClick() {
                            tryRestartCamera();
                        }

                        public void onCloseClick() {
                            tryRestartCamera();
                        }
                    });
                    break;
                case ErrorCodes.INVALID_SPOT_FOR_VENUE:
                    // The format string is filled with the expected venue's cached name, or the
                    // generic "venue" string when it isn't cached, and then with the scanned
                    // spot's venue name.
                    String tmp = activity.getString(R.string.invalid_spot_for_venue);
                    VenueWrapper venue = VenuesCache.getInstance().getCachedValues().get(venueId);
                    String s = venue == null ? activity.getString(R.string.venue) : venue.getVenueBaseTO().getName();
                    ThemedDialogTwoButtonsFragment.createDialogTwoButtons(activity,
                            activity.getString(R.string.sorry), String.format(tmp, s, checkInToVenueName), new ThemedDialogFragment.Callbacks() {
                                public void onOkClick() {
                                    // The retry passes venueId 0L, so the venue match check in
                                    // doInBackground is skipped and the check-in goes ahead at the
                                    // scanned spot's venue; on OK it also finishes this activity.
                                    CheckInTask task = new CheckInTask(activity, 0L) {
                                        @Override
                                        protected void onPostExecute(Integer code) {
                                            super.onPostExecute(code);
                                            try {
                                                if (code == ErrorCodes.OK) {
                                                    activity.finish();
                                                }
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    };
                                    task.execute(new String[]{spotToken});
                                }

                                public void onCloseClick() {
                                    tryRestartCamera();
                                }
                            });
                    break;
                case ErrorCodes.PLAY_SERVICES:
                    ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.gps_not_connected, new ThemedDialogFragment.Callbacks() {
                        public void onOkClick() {
                            tryRestartCamera();
                        }

                        public void onCloseClick() {
                            tryRestartCamera();
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally, so a later onCancelled call will not dismiss the same dialog
            // again.
            progressDialog = null;
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Stored before any check, so spotToken is set even when the task returns early.
        spotToken = params[0];
        int errorCode;
        try {
            // The flag comes from onPreExecute; without Play Services no GCM registration is
            // possible, so the task stops here.
            if (!googlePlayServicesAvailable) {
                errorCode = ErrorCodes.PLAY_SERVICES;
                return errorCode;
            }
            gcm = GoogleCloudMessaging.getInstance(activity);
            regId = GcmRegisterService.getRegistrationId(activity);
            // An empty stored ID means the device has not registered yet, so it registers now;
            // this blocks, which is allowed on the background thread, and an empty result ends the
            // task with PLAY_SERVICES.
            if (regId == null || regId.contentEquals("")) {
                regId = GcmRegisterService.registerInBackground(gcm, activity);
                if (regId == null || regId.isEmpty()) {
                    errorCode = ErrorCodes.PLAY_SERVICES;
                    return errorCode;
                }
            }
            VenueWrapper wrapper = new VenueWrapper(venueId);

            //1. validate spot token
            String urlValidate = "https://service.example/app-be-prod/rest/client/venueService/v01/validateSpotToken?spotToken=" + params[0];
            // Boolean.parseBoolean is true only for "true" in any case, so after trimming, any
            // other response body, including an error text, counts as an invalid token.
            boolean isValid = Boolean.parseBoolean(Request.getStringMethod(urlValidate).trim());
            if (!isValid) {
                return ErrorCodes.INVALID_SPOT;
            }
            //2. get spot data
            String url = "https://service.example/app-be-prod/rest/client/venueService/v01/getSpotByToken?spotToken=" + params[0];
            String response = Request.getStringMethod(url);
            SpotTO spotTO = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create().fromJson(response, SpotTO.class);
            // A missing spot or spot group throws here, and the generic catch below turns that
            // into FAILED.
            VenueBaseTO venueBaseTO = spotTO.getSpotGroup().getVenueBaseTO();

            // Example: venueId 5 and a spot at venue 7 give INVALID_SPOT_FOR_VENUE, with venue 7's
            // name stored for the dialog; venueId 0 skips this check.
            if (venueId > 0L && venueBaseTO.getId() != venueId.longValue()) {
                checkInToVenueName = venueBaseTO.getName();
                return ErrorCodes.INVALID_SPOT_FOR_VENUE;
            }
            // A current check-in is ended first with a silent check-out through the message
            // handler; any non-OK code from it is returned unchanged and stops the new check-in.
            if (VenuesCache.getInstance().isCheckedIn()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("silent", true);
                bundle.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_OUT);
                int code = new ValdaniaMsgHandler().handleMsg(bundle).getInt("errorCode");
                if (code != ErrorCodes.OK) {
                    return code;
                }
            }
            // Passing a null session means no changeLanguage call is made. If the venue has no
            // usable language, the method throws and the task returns FAILED.
            setupLanguage(venueBaseTO, wrapper, null, activity);
            //3. Get code books
            String lang = wrapper.getLanguageCode();
            String codeBooksUrl = "https://service.example/app-be-prod/rest/client/userService/v01/getCodeBooksByLanguage?language=" + lang;
            String responseCodeBook = Request.getStringMethod(codeBooksUrl);
            Gson codeBooksGson = new Gson();
            CodeBookListTO codeBookListTO = codeBooksGson.fromJson(responseCodeBook, CodeBookListTO.class);
            String venueDetailsUrl = "https://service.example/app-be-prod/rest/client/venueService/v01/getVenueDetailById?venueId=" + venueBaseTO.getId() + "&" + "language=" + lang;
            String venueDetails = Request.getStringMethod(venueDetailsUrl);
            GsonBuilder venueDetailsGsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter());
            VenueTO venueTO = venueDetailsGsonBuilder.create().fromJson(venueDetails, VenueTO.class);
            // Checked before the check-in request, so no session is opened for a venue that is not
            // ACTIVE.
            if (!venueTO.getVenueStateType().equals(VenueStateTypeTO.ACTIVE)) {
                return ErrorCodes.UNSUPPORTED;
            }
            // 4.check-in
            String responseSession = Request.getStringMethod(
                    "https://service.example/app-be-prod/rest/client/userService/v01/checkIn?spotToken=" + params[0] + "&imei=" + DeviceInfo.getDeviceId() + "&language=" + lang + "&gcmRegistrationId=" + regId);
            // The server's check-in response is tested for this text before it is parsed as JSON,
            // so an inactive venue gives UNSUPPORTED rather than a parse failure.
            if (responseSession.contains("Venue not active")) {
                return ErrorCodes.UNSUPPORTED;
            }
            GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson gson = gsonBuilder.create();
            ClientSessionTO session = gson.fromJson(responseSession, ClientSessionTO.class);

            // Asks whether active operations are allowed for the new session; only "true" enables
            // them in the cache.
            String isServedUrl = "https://service.example/app-be-prod/rest/client/venueService/v01/areActiveOperationsAllowed?sessionToken=" + session.getSessionToken();
            String isServedResponse = Request.getStringMethod(isServedUrl);
            boolean areActiveAllowed = Boolean.parseBoolean(isServedResponse.trim());

            // The detailed VenueTO is stored as both the full and the base record, replacing the
            // bare wrapper built from venueId.
            wrapper.setVenueTO(venueTO);
            wrapper.setVenueBaseTO(venueTO);
            wrapper.setCodeBooks(codeBookListTO);
            // Clears the flag that CheckOutIntentService reads to retry an automatic check-out, so
            // a fresh check-in is not checked out by a leftover retry.
            PreferenceManager.getDefaultSharedPreferences(ValdaniaApplication.getInstance()).edit().putBoolean("spCheckOutIfPossible", false).commit();
            VenuesCache cache = VenuesCache.getInstance();
            if (cache != null) {
                // The cache is filled first and persistValues runs last, so the saved state holds
                // the session, the wrapper and the checked-in flag together.
                cache.setCheckInType(null);
                cache.setCheckedVenueActiveActions(areActiveAllowed);
                cache.setSession(session);
                cache.addVenueWrapper(wrapper, venueTO.getId());
                cache.setCheckedVenueName(venueTO.getName());
                cache.setCheckedIn(true);
                cache.persistValues();
            }

        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ErrorCodes.CONNECTION;
            return errorCode;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = ErrorCodes.FAILED;
            return errorCode;
        }

        errorCode = ErrorCodes.OK;
        return errorCode;
    }

    /**
     * Picks the first allowed venue language in this order: the menu-language preference, the
     * system locale, the app-language preference, then the venue's default. Codes are compared in
     * upper case. For example, with a preference of "fr" and a system locale of "en", a venue
     * allowing DE and EN gets EN. The code is stored on the wrapper and, when a session is given,
     * sent to the server; if nothing matches, the method throws.
     */
    public static void setupLanguage(VenueBaseTO venueBaseTO, VenueWrapper venueWrapper, ClientSessionTO session, final Context context) throws Exception {
        HashMap<String, VenueAllowedLanguageTO> valTOhm = new HashMap<>();
        for (VenueAllowedLanguageTO venueAllowedLanguageTO : venueBaseTO.getVenueAllowedLanguages()) {
            // Keys are upper-cased so that "de" and "DE" match; if two codes differ only by case,
            // the later one wins.
            valTOhm.put(venueAllowedLanguageTO.getCode().toUpperCase(), venueAllowedLanguageTO);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String languageCode = sp.getString(context.getString(R.string.pref_menu_language), context.getString(R.string.language_en));
        VenueAllowedLanguageTO lang = valTOhm.get(languageCode.toUpperCase());
        if (lang == null) {
            lang = valTOhm.get(Resources.getSystem().getConfiguration().locale.getLanguage().toUpperCase());
        }
        if (lang == null) {
            lang = valTOhm.get(sp.getString(context.getString(R.string.pref_app_language), context.getString(R.string.language_en)).toUpperCase());
        }
        if (lang == null) {
            // The first language marked as default is used; getDefaultLanguage is unboxed, so a
            // null flag would throw.
            for (VenueAllowedLanguageTO venueAllowedLanguageTO : venueBaseTO.getVenueAllowedLanguages()) {
                if (venueAllowedLanguageTO.getDefaultLanguage()) {
                    lang = venueAllowedLanguageTO;
                    break;
                }
            }
        }
        if (lang == null) {
            throw new Exception("No language in venue id:" + venueBaseTO.getId() + " is set as default.");
        }

        // Only callers that already have a session tell the server about the change; CheckInTask
        // passes null here.
        if (session != null) {
            String url = "https://service.example/app-be-prod/rest/client/userService/v01/changeLanguage?sessionToken=" + session.getSessionToken() + "&language=" + lang.getCode().toUpperCase();
            Request.getStringMethod(url);
        }
        venueWrapper.setLanguageCode(lang.getCode().toUpperCase());
    }

    /**
     * Restarts the camera on this task's activity if it is a CameraCheckInActivity, then on the
     * camera activity registered under venueId. If no activity is registered there, the call
     * throws, and the exception is printed and ignored.
     */
    public void tryRestartCamera() {
        try {
            if (activity instanceof CameraCheckInActivity) {
                ((CameraCheckInActivity) activity).restartCamera();
            }
            CameraCheckInActivity cameraActivity = (CameraCheckInActivity) ActivitiesStack.getInstance().getActivities().get(venueId);
            cameraActivity.restartCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
