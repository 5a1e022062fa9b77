/*
 * Asks whether to still send an order that was found invalid, and names the items whose ids it
 * received. It reads an array of item ids and a venue id from the launching intent, looks the
 * venue up in VenuesCache, and joins the matching menu items into the message. Send returns
 * RESULT_OK with the original intent. Close and no set RESULT_CANCELED and go through
 * onBackPressed, which also finishes every activity held in ActivitiesStack.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.model.menu.MenuWrapper;
import com.valdania.b2c.utils.ActivitiesStack;

public class InvalidOrderDialogActivity extends Activity {

  public static final int REQUEST_CODE = 1000;

  private static final String TAG = "InvalidOrderDialogActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_yes_no);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setFinishOnTouchOutside(false);

    String items = "";
    long[] reasonIds = getIntent().getLongArrayExtra("ids");
    // The venue id defaults to 0 when the intent lacks it. If no venue is cached under that key,
    // the item list stays empty and the message names no items.
    VenueWrapper venueWrapper = VenuesCache.getInstance().getCachedValues()
        .get(getIntent().getLongExtra("venueId", 0L));
    if (venueWrapper != null) {
      MenuWrapper menuWrapper = venueWrapper.getMenuWrapper();

      for (int i = 0; i < reasonIds.length; i++) {
        // Items are separated by ", " with nothing after the last one. For two ids the result is
        // "A, B", where A and B are the string forms of the menu items that getMenuItem returns.
        items = items + menuWrapper.getMenuItem(Long.valueOf(reasonIds[i])) + (i == reasonIds.length - 1 ? "" : ", ");
      }
    }

    // The joined list fills the placeholder of the format string resource.
    String msg = String.format(getString(R.string.text_order_wish_continue), items);

    ((TextView) findViewById(R.id.dialog_yes)).setText(getString(R.string.send));
    ((TextView) findViewById(R.id.dialog_no)).setText(getString(R.string.close));
    ((TextView) findViewById(R.id.dialog_title)).setText(getString(R.string.title_invalid_order));
    ((TextView) findViewById(R.id.dialog_message)).setText(msg);
    findViewById(R.id.dialog_yes).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The caller gets back the very intent it sent, so it can read ids and venueId again when
        // handling the result.
        setResult(Activity.RESULT_OK, getIntent());
        InvalidOrderDialogActivity.this.finish();
      }
    });
    findViewById(R.id.dialog_no).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // RESULT_CANCELED is set before onBackPressed, so the activity finishes carrying that
        // result.
        setResult(Activity.RESULT_CANCELED);
        onBackPressed();
      }
    });
    findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        onBackPressed();
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBackPressed() {
    // Every tracked activity is finished, so declining closes the app's open screens, not only
    // this dialog.
    for (Activity activity : ActivitiesStack.getInstance().getActivities().values()) {
      activity.finish();
    }

    super.onBackPressed();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = true;
    if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
      onBackPressed();
    } else {
      result = super.onTouchEvent(event);
    }
    return result;
  }
}
