/*
 * Starts CheckOutIntentService for any broadcast it receives, but only when the device is online,
 * VenuesCache reports a check-in, and the default preference "spCheckOutIfPossible" is true. An
 * unset preference counts as false.
 */
package com.valdania.b2c.api.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdania.b2c.api.user.CheckOutIntentService;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.utils.AndroidUtils;

public class ConnectionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    if (AndroidUtils.isOnline(context)
        && VenuesCache.getInstance().isCheckedIn()
        && sp.getBoolean("spCheckOutIfPossible", false)) {

      Intent checkoutIntent = new Intent(context, CheckOutIntentService.class);
      context.startService(checkoutIntent);
    }

  }

}
