/*
 * Resolves a scanned spot token to its spot and venue on a background thread while a
 * non-cancelable progress dialog is shown. doInBackground fetches the spot, then reuses the venue
 * wrapper that VenuesCache holds for that venue id. On a cache miss it loads the venue details and
 * adds them to the cache. It leaves its results in the spot and wrapper fields and returns one of
 * three result codes. onPostExecute dismisses the progress dialog and reacts only to a connection
 * failure; because the fields and codes are protected, a subclass can act on the other outcomes.
 */
package com.valdania.b2c.api.user;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.chekin.CameraCheckInActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.to.operator.v01.SpotTO;
import com.valdania.to.operator.v01.VenueBaseTO;
import com.valdania.to.operator.v01.VenueTO;

import java.io.IOException;
import java.util.Date;

public class GetVenueFromSpotToken extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes returned by doInBackground: 0 on success, 1 when a request throws IOException,
     * and 2 for any other exception or an empty spot response.
     */
    protected static final int RESULT_OK = 0;
    protected static final int RESULT_CONNECTION = 1;
    protected static final int RESULT_WRONG_SPOT = 2;

    protected String spotToken;
    protected SpotTO spot;
    protected VenueWrapper wrapper;

    private ProgressDialog progressDialog;
    private FragmentActivity mActivity;

    public GetVenueFromSpotToken(FragmentActivity mActivity, String spotToken) {
        this.mActivity = mActivity;
        this.spotToken = spotToken;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Creating or showing the dialog can throw; the error is only printed, so the background
        // work still starts.
        try {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(mActivity.getString(R.string.opening_venue));
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null) {
            try {
                // dismiss throws IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity has gone away; that case is ignored
                // here and in onPostExecute.
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        super.onPostExecute(resultCode);

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }

        try {
            // Only RESULT_CONNECTION gets a dialog here; RESULT_OK and RESULT_WRONG_SPOT fall to
            // default and do nothing.
            switch (resultCode) {
                case RESULT_CONNECTION:
                    ThemedDialogFragment.createDialog(mActivity, R.string.sorry, R.string.connection_menu_qr, new ThemedDialogFragment.Callbacks() {
                        @Override
                        public void onOkClick() {
                            // Both buttons leave the screen only when the task runs from
                            // CameraCheckInActivity; from any other activity the dialog just
                            // closes.
                            if (mActivity instanceof CameraCheckInActivity) {
                                mActivity.onBackPressed();
                            }
                        }

                        @Override
                        public void onCloseClick() {
                            if (mActivity instanceof CameraCheckInActivity) {
                                mActivity.onBackPressed();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        Integer resultCode;

        try {
            // The language parameter is the stored menu-language preference, falling back to the
            // English code string when the preference is unset.
            String url = "https://service.example/backend-prod/rest/client/venueService/v01/getSpotByToken?spotToken=" +
                    spotToken + "&language=" + PreferenceManager.getDefaultSharedPreferences(mActivity)
                    .getString(mActivity.getString(R.string.pref_menu_language),
                            mActivity.getString(R.string.language_en));
            String json = Request.getStringMethod(url);
            GsonBuilder gBuilder = new GsonBuilder();
            gBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson gson = gBuilder.create();

            // Gson returns null for empty input, so an empty response makes getSpotGroup throw on
            // the next line; the generic catch maps that to RESULT_WRONG_SPOT.
            spot = gson.fromJson(json, SpotTO.class);

            VenueBaseTO venueBaseTo = spot.getSpotGroup().getVenueBaseTO();
            // A cache hit keeps this wrapper and skips both the language setup and the details
            // request.
            wrapper = VenuesCache.getInstance().getCachedValues().get(venueBaseTo.getId());

            // Venue not cached yet: load its details and cache them
            if (wrapper == null) {
                wrapper = new VenueWrapper(venueBaseTo.getId());
                wrapper.setVenueBaseTO(venueBaseTo);

                // setupLanguage has to run first because the details URL below reads the wrapper's
                // language code and upper-cases it.
                CheckInTask.setupLanguage(venueBaseTo, wrapper, null, mActivity);

                String urlVenueDetails = "https://service.example/backend-prod/rest/client/venueService/v01/getVenueDetailById?venueId=" +
                        venueBaseTo.getId() + "&language=" + wrapper.getLanguageCode().toUpperCase();

                String venueDetailsJson = Request.getStringMethod(urlVenueDetails);
                gBuilder = new GsonBuilder();
                gBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
                gson = gBuilder.create();

                VenueTO venueTO = gson.fromJson(venueDetailsJson, VenueTO.class);
                // The full VenueTO replaces the base record set above. The wrapper is cached only
                // after both requests succeed, so a failed details load adds nothing to the cache.
                wrapper.setVenueBaseTO(venueTO);
                wrapper.setVenueTO(venueTO);

                VenuesCache.getInstance().addVenueWrapper(wrapper, venueBaseTo.getId());
            }

            if (json == null || json.contentEquals("")) {
                resultCode = RESULT_WRONG_SPOT;
            } else {
                resultCode = RESULT_OK;
            }
        } catch (IOException e) {
            // Only IOException yields RESULT_CONNECTION, the one code that shows the connection
            // dialog.
            e.printStackTrace();
            resultCode = RESULT_CONNECTION;
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = RESULT_WRONG_SPOT;
        }
        return resultCode;
    }
}
