/*
 * Returns the Secure ANDROID_ID, read through the application context, and falls back to
 * Build.SERIAL when it is null; if both are null, String.valueOf returns the text "null".
 */
package com.valdania.b2c.utils;

import android.os.Build;
import android.provider.Settings;

import com.valdania.b2c.ValdaniaApplication;

public class DeviceInfo {

    public static String getDeviceId() {

	String deviceId = Settings.Secure.getString(ValdaniaApplication.getInstance().getApplicationContext().getContentResolver(),
		Settings.Secure.ANDROID_ID);

	if (deviceId == null)
	    deviceId = Build.SERIAL;

	return String.valueOf(deviceId);
    }

}
