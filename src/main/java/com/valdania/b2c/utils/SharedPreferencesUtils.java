/*
 * Saves a SharedPreferences.Editor with apply(), which writes asynchronously, on API 11 and later,
 * and with the blocking commit() on older releases.
 */
package com.valdania.b2c.utils;

import android.content.SharedPreferences;
import android.os.Build;

public class SharedPreferencesUtils {
    public static final String SP_PERFORM_CHECKOUT_IF_POSSIBLE = "spCheckOutIfPossible";

    public static void applyCompat(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11 honeycomb
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
