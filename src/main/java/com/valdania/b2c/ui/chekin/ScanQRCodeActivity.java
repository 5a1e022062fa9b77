/*
 * Shows the result of a scanned spot code and offers four actions on it: check in, change spot,
 * open the venue, or show its menu. The venue and spot arrive as intent extras, and a missing
 * token or a venue id of -1 disables all four buttons and shows an error text instead. Check-in is
 * offered only when the cache reports no active check-in, and spot change only when already
 * checked in at the same venue but at a different spot. A task result code of -1, or either venue
 * navigation, finishes both this screen and the camera activity found in the activity stack. The
 * last started network task is kept so that onPause can cancel it.
 */
package com.valdania.b2c.ui.chekin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.user.ChangeSpotTask;
import com.valdania.b2c.api.user.CheckInTask;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.ActivitiesStack;

public class ScanQRCodeActivity extends ValdaniaActivity {
    /**
     * Callers must pass the scanned venue and spot under these keys; onCreate reads all five.
     */
    public static final String INTENT_VENUE_ID = "venue_id";
    public static final String INTENT_VENUE_NAME = "venue_name";
    public static final String INTENT_SPOT_NAME = "spot_name";
    public static final String INTENT_SPOT_TOKEN = "spot_token";
    public static final String INTENT_SPOT_ID = "spot_id";

    /**
     * This holds the most recent task started by either button and is replaced on each tap. It is
     * kept only so onPause can cancel it.
     */
    private AsyncTask mTask;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qr);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -1 marks a missing venue id and is tested just below, while a missing spot id falls back
        // to 0 and only affects the spot comparison. Both ids are boxed as Long so they can be
        // compared with equals() against the session values.
        final Long venueId = getIntent().getLongExtra(INTENT_VENUE_ID, -1);
        String venueName = getIntent().getStringExtra(INTENT_VENUE_NAME);
        String spotName = getIntent().getStringExtra(INTENT_SPOT_NAME);
        final String spotToken = getIntent().getStringExtra(INTENT_SPOT_TOKEN);
        Long spotId = getIntent().getLongExtra(INTENT_SPOT_ID, 0);

        // Either missing value makes the code unusable. The text then separates an unreadable code
        // (no token) from a token whose venue id is missing (token present, id -1).
        if (venueId == -1 || spotToken == null) {
            findViewById(R.id.scan_qr_change_spot).setEnabled(false);
            findViewById(R.id.scan_qr_check_in).setEnabled(false);
            findViewById(R.id.scan_qr_open_venue).setEnabled(false);
            findViewById(R.id.scan_qr_show_menu).setEnabled(false);

            if (spotToken == null) {
                ((TextView) findViewById(R.id.scan_qr_title)).setText(getString(R.string.unknown_qr_code));
                ((TextView) findViewById(R.id.scan_qr_venue_name)).setText(getString(R.string.try_reading_code_again));
            }
            else {
                ((TextView) findViewById(R.id.scan_qr_title)).setText(getString(R.string.venue_not_recognized));
                ((TextView) findViewById(R.id.scan_qr_venue_name)).setText(getString(R.string.invalid_code));
            }
        }
        else {
            ((TextView) findViewById(R.id.scan_qr_spot)).setText(spotName);
            ((TextView) findViewById(R.id.scan_qr_venue_name)).setText(venueName);

            // This is read once, so the check-in and change-spot decisions below both use the same
            // view of the cache.
            final boolean isCheckedIn = VenuesCache.getInstance().isCheckedIn();

            if (!isCheckedIn) {
                View checkInButton = findViewById(R.id.scan_qr_check_in);
                checkInButton.setEnabled(true);
                checkInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The second constructor argument is 0L, and the scanned token is handed
                        // over through execute() instead.
                        CheckInTask task = new CheckInTask(ScanQRCodeActivity.this, 0L) {
                            @Override
                            protected void onPostExecute(Integer code) {
                                super.onPostExecute(code);
                                // On result code -1, this screen and the activity registered under
                                // CameraCheckInActivity.ID both close.
                                if (code == -1) {
                                    Activity cameraActivity = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
                                    if (cameraActivity != null) {
                                        cameraActivity.finish();
                                    }
                                    finish();
                                }
                            }
                        };
                        task.execute(spotToken);
                        mTask = task;
                    }
                });
            }
            else {
                findViewById(R.id.scan_qr_check_in).setEnabled(false);
            }

            // As an example, if the user is checked in at venue 5, spot 2, a scan of venue 5, spot
            // 3 enables change spot, while venue 5, spot 2 or any spot at venue 6 leaves it
            // disabled. Because && short-circuits, getSession() and getSpot() are reached only
            // when isCheckedIn is true.
            if ((isCheckedIn)&&(venueId.equals(VenuesCache.getInstance().getSession().getVenueId()))&&
                    (!spotId.equals(VenuesCache.getInstance().getSession().getSpot().getId()))) {
                View changeSpotButton = findViewById(R.id.scan_qr_change_spot);
                changeSpotButton.setEnabled(true);
                changeSpotButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeSpotTask task = new ChangeSpotTask(ScanQRCodeActivity.this, spotToken) {
                            @Override
                            protected void onPostExecute(Integer code) {
                                super.onPostExecute(code);
                                if (code == -1) {
                                    Activity cameraActivity = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
                                    if (cameraActivity != null) {
                                        cameraActivity.finish();
                                    }
                                    finish();
                                }
                            }
                        };
                        // From Honeycomb on, plain execute() queues tasks on one shared serial
                        // executor. The thread pool lets this task run without waiting behind
                        // others.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else {
                            task.execute();
                        }
                        mTask = task;
                    }
                });
            }
            else {
                findViewById(R.id.scan_qr_change_spot).setEnabled(false);
            }

            // Neither of these two listeners enables its button, so the buttons keep their layout
            // state here; they are disabled only in the error branch above. The two intents differ
            // only in tab_idx, 0 here and 1 for the menu button.
            findViewById(R.id.scan_qr_open_venue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScanQRCodeActivity.this, VenueActivity.class);
                    i.putExtra("venueId", venueId);
                    i.putExtra("tab_idx", 0);
                    startActivity(i);

                    // Close the camera check-in activity that opened this screen
                    Activity cameraActivity = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
                    if (cameraActivity != null) {
                        cameraActivity.finish();
                    }
                    // Finishing after startActivity takes this screen off the back stack, so going
                    // back from the venue does not return here.
                    finish();
                }
            });

            findViewById(R.id.scan_qr_show_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScanQRCodeActivity.this, VenueActivity.class);
                    i.putExtra("venueId", venueId);
                    i.putExtra("tab_idx", 1);
                    startActivity(i);

                    // Close the camera check-in activity that opened this screen
                    Activity cameraActivity = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
                    if (cameraActivity != null) {
                        cameraActivity.finish();
                    }
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mTask is null if no button was tapped. A cancelled AsyncTask does not get onPostExecute,
        // so a check-in or spot change interrupted by a pause never runs the finish logic above.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for every item, even ones not handled here; only the home item has an
		// effect.
		switch (item.getItemId()) {
	        case android.R.id.home:
				onBackPressed();
				break;
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This runs after super.onBackPressed so the slide-right pair replaces the default exit
		// transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
