/*
 * Changes the spot of the checked-in session on a background thread and reports the outcome in a
 * dialog on the given activity. doInBackground resolves the scanned spot token to a spot,
 * rejecting an unknown token or the session's current spot. It then asks the backend to move the
 * session and stores the returned session in VenuesCache. The result code it returns is turned by
 * onPostExecute into one of four dialogs, and a progress dialog shown in onPreExecute is dismissed
 * on completion or cancellation.
 */
package com.valdania.b2c.api.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.chekin.CameraCheckInActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.utils.ActivitiesStack;
import com.valdania.b2c.utils.SpotHelper;
import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.operator.v01.SpotTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

/** Change the spot. */
public class ChangeSpotTask extends AsyncTask<Void, Void, Integer> {
  /**
   * Codes passed from doInBackground to onPostExecute, each mapped to one dialog in the switch.
   */
  private static final int RESULT_OK = 0;
  private static final int RESULT_CONNECTION = 1;
  private static final int RESULT_WRONG_SPOT = 2;
  private static final int RESULT_SAME_SPOT = 3;

  private FragmentActivity activity;
  private ProgressDialog progressDialog;
  private String spotToken;

  public ChangeSpotTask(FragmentActivity activity, String spotToken) {
    this.activity = activity;
    this.spotToken = spotToken;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    try {
      // Any failure here is logged and the task continues without a progress dialog, which the
      // later null checks allow for.
      progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(activity.getString(R.string.changing_spot));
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
    // dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
    // It is swallowed so that cancellation or completion still goes on.
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch(IllegalArgumentException e) {}
    }
  }


  @Override
  protected void onPostExecute(Integer code) {
    super.onPostExecute(code);
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch(IllegalArgumentException e) {}
    }
    try {
      switch (code) {
        case RESULT_OK:
          // A RESULT_OK with no check-in, where doInBackground did no work, shows no dialog.
          if (VenuesCache.getInstance().isCheckedIn()) {
            SpotTO spot = VenuesCache.getInstance().getSession().getSpot();
            String spotName = SpotHelper.getSpotName(spot);
            String msg;
            msg = activity.getString(R.string.now_new_spot);
            // now_new_spot takes two format arguments, filled with the venue name and then the
            // spot name.
            msg = String.format(
                    msg,
                    VenuesCache.getInstance().getCheckedVenueName(),
                    spotName);
            ThemedDialogFragment.createDialog(activity, activity.getString(R.string.change_spot_successfully), msg, new ThemedDialogFragment.Callbacks() {
              @Override
              public void onOkClick() {
                try {
                  // The camera screen just goes back. Any other screen finishes itself and, if
                  // present, the camera screen stored under CameraCheckInActivity.ID.
                  if (activity instanceof CameraCheckInActivity) {
                    activity.onBackPressed();
                  } else {
                    // The camera screen is looked up in ActivitiesStack by
                    // CameraCheckInActivity.ID. A null result means it is not registered, and only
                    // this activity is finished.
                    Activity ac = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
                    if (ac != null) {
                      ac.finish();
                    }
                    activity.finish();
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void onCloseClick() {
                try {
                  if (activity instanceof CameraCheckInActivity) {
                    activity.onBackPressed();
                  } else {
                    Activity ac = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
                    if (ac != null) {
                      ac.finish();
                    }
                    activity.finish();
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
          }
          break;
        case RESULT_CONNECTION:
          // On a network failure either button finishes the registered camera screen, if any, and
          // leaves the current activity open.
          ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.connection_changing_spot, new ThemedDialogFragment.Callbacks() {
            @Override
            public void onCloseClick() {
              Activity ac = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
              if (ac != null) {
                ac.finish();
              }
            }

            @Override
            public void onOkClick() {
              Activity ac = ActivitiesStack.getInstance().getActivities().get(CameraCheckInActivity.ID);
              if (ac != null) {
                ac.finish();
              }
            }
          });
          break;
        case RESULT_WRONG_SPOT:
          // On the camera screen either button restarts scanning so another code can be tried. On
          // other activities the buttons do nothing further, and RESULT_SAME_SPOT below is handled
          // the same way.
          ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.invalid_qr_code, new ThemedDialogFragment.Callbacks() {
            @Override
            public void onOkClick() {
              if (activity instanceof CameraCheckInActivity) {
                ((CameraCheckInActivity)activity).restartCamera();
              }
            }

            @Override
            public void onCloseClick() {
              if (activity instanceof CameraCheckInActivity) {
                ((CameraCheckInActivity)activity).restartCamera();
              }
            }
          });
          break;
          case RESULT_SAME_SPOT:
              ThemedDialogFragment.createDialog(activity, R.string.sorry, R.string.same_spot, new ThemedDialogFragment.Callbacks() {
                           @Override
            public void onOkClick() {
              if (activity instanceof CameraCheckInActivity) {
                ((CameraCheckInActivity) activity).restartCamera();
              }
            }

            @Override
            public void onCloseClick() {
              if (activity instanceof CameraCheckInActivity) {
                ((CameraCheckInActivity) activity).restartCamera();
              }
            }
          });
          break;
      }
    } catch (Exception e) {
      // Any exception while building the dialogs is logged and swallowed.
      e.printStackTrace();
    }

    // The dialog's buttons still act on the activity, so only the progress dialog is dropped.
    progressDialog = null;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    try {
      VenuesCache cache = VenuesCache.getInstance();
      if (cache.isCheckedIn()) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        // The token is URL-encoded as UTF-8 for the query string. A null token is concatenated as
        // the text "null".
        String encodedSpotToken = this.spotToken == null ? null : URLEncoder.encode(this.spotToken, "UTF-8");
        SpotTO sessionSpot = cache.getSession().getSpot();
        String spotInfoUrl = "https://backend.example/backend-prod/rest/client/venueService/v01/getSpotByToken?spotToken=" + encodedSpotToken;
        String response = Request.getStringMethod(spotInfoUrl);
        // Parsing happens before the error check. If the body is not a JSON object, fromJson
        // throws and the generic catch below returns RESULT_WRONG_SPOT.
        SpotTO spot = gson.fromJson(response, SpotTO.class);
        // A backend error naming IllegalArgumentException marks the token as unknown.
        if (response != null && response.contains("IllegalArgumentException")) {
          return RESULT_WRONG_SPOT;
        }
        if (spot != null) {
            // Comparing the ID with the session's spot catches a rescan of the current spot before
            // any change request is sent.
            if (spot.getId().equals(sessionSpot.getId())) {
                return RESULT_SAME_SPOT;
            }
        }
        String url = "https://backend.example/backend-prod/rest/client/userService/v01" +
                "/changeSpot?sessionToken=" + VenuesCache.getInstance().getSession().getSessionToken() + "&spotToken=" + encodedSpotToken;
        // Moves the session to the new spot, and the reply is parsed as the updated session.
        String changeSpotResponse = Request.getStringMethod(url);
        ClientSessionTO sessionTO = gson.fromJson(changeSpotResponse, ClientSessionTO.class);
        if (changeSpotResponse != null && changeSpotResponse.contains("IllegalArgumentException")) {
          return RESULT_WRONG_SPOT;
        }
        // A null reply leaves the cached session unchanged but still returns RESULT_OK.
        if (sessionTO != null) {
          VenuesCache.getInstance().setSession(sessionTO);
        }
      }
    } catch (IOException e) {
      // An IOException from Request counts as a connection failure, and any other exception, such
      // as a JSON parse error, counts as a wrong spot.
      e.printStackTrace();
      return RESULT_CONNECTION;
    } catch (Exception e) {
      e.printStackTrace();
      return RESULT_WRONG_SPOT;
    }
    // Also reached when there is no check-in, with no request made.
    return RESULT_OK;
  }

}
