/*
 * Asks the backend to send a password reset for an email while a non-cancelable progress dialog is
 * shown. doInBackground returns the parsed status, or null on any failure. onPostExecute dismisses
 * the progress dialog and shows the confirmation only when the status code equals
 * ResultStatusTO.OK; otherwise it shows the reset-problem dialog.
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
import com.valdania.to.SignInResultStatusTO;

import java.net.URLEncoder;
import java.util.Date;

public class ResetPasswordTask extends AsyncTask<Void, Void, ResultStatusTO> {
    private final String email;
    private ProgressDialog progressDialog;
    private FragmentActivity mActivity;

    public ResetPasswordTask(String email, FragmentActivity ctx) {
        this.email = email;
        mActivity = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage(mActivity.getString(R.string.password_reset));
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
    protected void onPostExecute(ResultStatusTO statusTO) {
        super.onPostExecute(statusTO);
        try {
            if (progressDialog != null) {
                try {
                    // Dismissing a dialog whose window has already detached throws
                    // IllegalArgumentException, which is ignored so the result dialog still
                    // appears.
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                }
            }

            // A null status from a request or parse failure takes the same path as a non-OK code.
            if (statusTO != null && ResultStatusTO.OK.equals(statusTO.getErrorCode())) {
                ThemedDialogFragment.createDialog(mActivity, mActivity.getString(R.string.forgotten_password),
                        mActivity.getString(R.string.password_send), null);
            } else {
                ThemedDialogFragment.createDialog(mActivity, R.string.sorry, R.string.problem_reset_password, null);
            }

        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected ResultStatusTO doInBackground(Void... args) {
        ResultStatusTO statusTO = null;
        try {
            String encodedEmail = this.email == null ? null : URLEncoder.encode(this.email, "UTF-8");
            String url = "https://service.example/backend-prod/rest/client/userService/v01/resetPassword?email=" + encodedEmail;
            GsonBuilder gBuilder = new GsonBuilder();
            gBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson gson = gBuilder.create();
            String response = Request.getStringMethod(url);
            // The response is parsed as SignInResultStatusTO, which the return type shows is a
            // ResultStatusTO subtype; any exception leaves statusTO null.
            statusTO = gson.fromJson(response, SignInResultStatusTO.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusTO;
    }
}
