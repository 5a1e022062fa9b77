package com.valdania.b2c.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns a local broadcast into Loader.onContentChanged, which reloads a started loader.
 */
public class DataChangedReceiver extends BroadcastReceiver {
    private Loader mLoader;

    public DataChangedReceiver(Loader l) {
        mLoader = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mLoader.onContentChanged();
    }

    /**
     * action is sent as the intent action and must equal the receiver's filter action, such as
     * MESSAGES_CHANGED_RECEIVER.
     */
    public static void notifyDataChanged(Context ctx, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }
}
