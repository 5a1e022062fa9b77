package com.valdania.b2c.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Display, theme and connectivity helpers. The display values come from the system resources, so
 * they need no context.
 */
public class AndroidUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * 0 when the platform defines no status bar height.
     */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return res.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The colorAccent of the context's theme.
     */
    public static int fetchAccentColor(Context context) {
        return fetchThemeColor(context, android.support.v7.appcompat.R.attr.colorAccent);
    }

    /**
     * The colorPrimaryDark of the context's theme.
     */
    public static int fetchDarkColor(Context context) {
        return fetchThemeColor(context, android.support.v7.appcompat.R.attr.colorPrimaryDark);
    }

    private static int fetchThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * A tinted copy of the drawable; the drawable shared through the resources stays as it was.
     */
    public static Drawable getTintedDrawable(Resources res, int resId, int color) {
        Drawable drawable = DrawableCompat.wrap(res.getDrawable(resId).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
