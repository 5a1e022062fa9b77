/*
 * Registers a new client on a background thread and reports the outcome in a dialog.
 * doInBackground sets the password on the given ClientTO, posts the client as JSON and keeps the
 * parsed status in a field. onPostExecute reads that field after dismissing the non-cancelable
 * progress dialog.
 */
package com.valdania.b2c.api.user;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.to.ResultStatusTO;
import com.valdania.to.client.v01.ClientTO;

import java.util.Date;

public class SignUpTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    private ClientTO mClient;
    private String password;
    private FragmentActivity mActivity;

    /**
     * Null when the request or parsing failed; otherwise it holds the server's status, whose error
     * code decides which dialog is shown.
     */
    private ResultStatusTO status;

    public SignUpTask(ClientTO client, String password, FragmentActivity mActivity) {
        mClient = client;
        this.password = password;
        this.mActivity = mActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(mActivity.getString(R.string.creating_user));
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
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
        try {
            // There are three outcomes: a null status gives the registration-failed dialog, OK
            // gives a thank-you naming the email, and any other code shows the user-exists message
            // with the email.
            if (status != null) {
                if (ResultStatusTO.OK.equals(status.getErrorCode())) {
                    ThemedDialogFragment.createDialog(mActivity, mActivity.getString(R.string.thank_you),
                            String.format(mActivity.getString(R.string.user_created), mClient.getEmail()),
                            new ThemedDialogFragment.Callbacks() {
                                @Override
                                public void onOkClick() {
                                    // Only the OK button finishes the activity; closing the dialog
                                    // leaves the current activity open.
                                    mActivity.finish();
                                }

                                @Override
                                public void onCloseClick() {
                                }
                            });
                } else {
                    ThemedDialogFragment.createDialog(mActivity, mActivity.getString(R.string.sorry),
                            String.format(mActivity.getString(R.string.user_exists), mClient.getEmail()), null);
                }
            } else {
                ThemedDialogFragment.createDialog(mActivity, R.string.sorry, R.string.registration_failed, null);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {

            String url = "https://service.example/backend-prod/rest/client/userService/v01/signUp";
            // This changes the caller's ClientTO, so the object still holds the password after the
            // task ends.
            mClient.setPassword(this.password);
            GsonBuilder gBuilder = new GsonBuilder();
            gBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson gson = gBuilder.create();

            // The request body is built with a plain Gson instance, while the response is parsed
            // with the instance that has the Date adapter registered.
            String response = Request.postStringMethod(url, new Gson().toJson(mClient));
            status = gson.fromJson(response, ResultStatusTO.class);

        } catch (Exception e) {
            e.printStackTrace();
            // Resetting status guarantees that any exception, including a failure inside fromJson,
            // leads to the registration-failed dialog.
            status = null;
        }

        return null;
    }
}
