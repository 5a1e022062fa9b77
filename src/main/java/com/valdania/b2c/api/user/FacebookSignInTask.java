/*
 * Signs the user in with a Facebook profile given as JSON and creates a backend account first if
 * sign-in fails. doInBackground tries to sign in with the Facebook ID and email. On any non-OK
 * status it builds a ClientTO from the profile, posts it to signUp and signs in again. It then
 * loads the full client with the returned sign token and caches it in VenuesCache. The client
 * field carries the outcome to onPostExecute: non-null shows a welcome dialog that calls
 * success(), and null logs out of Facebook and shows an error. Subclasses supply success and
 * canceled.
 */
package com.valdania.b2c.api.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.DateTypeAdapter;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.dialog.ThemedDialog;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.to.ResultStatusTO;
import com.valdania.to.SignInResultStatusTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.system.v01.FeApplicationTypeTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public abstract class FacebookSignInTask extends AsyncTask <Void, Void, Void> {
    private final Context ctx;
    private ProgressDialog progressDialog;
    private JSONObject user;
    /**
     * Briefly holds the sign-up payload, then the server's client record; null after
     * doInBackground means sign-in failed.
     */
    private ClientTO client;

    public FacebookSignInTask(Context ctx, JSONObject user) {
        this.ctx = ctx;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialog = new ProgressDialog(ctx);
            progressDialog.setMessage(ctx.getString(R.string.signing_in));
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
            } catch (IllegalArgumentException e) {}
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {}
        }
        try {
            if (client != null) {
                // Both OK and close lead to success(); OK calls it before the dialog's own
                // handling and close calls it after.
                new ThemedDialog(ctx, ctx.getString(R.string.welcome), ctx.getString(R.string.you_were_signed_in)) {
                    @Override
                    protected void onOkClick() {
                        success();
                        super.onOkClick();
                    }

                    @Override
                    protected void onCloseClick() {
                        super.onCloseClick();
                        success();
                    }
                }.show();
            } else {
                // Logs out of Facebook so its session does not outlast a failed backend sign-in.
                LoginManager.getInstance().logOut();
                new ThemedDialog(ctx, R.string.sorry, R.string.problem_signing_in).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // optString returns an empty string for a missing key; only the email value is
            // URL-encoded here.
            String url = "https://service.example/app-be-prod/rest/client/userService/v01/signInFacebook" +
                    "?facebookId=" + user.optString("id") +
                    "&email=" + URLEncoder.encode(user.optString("email"), "UTF-8") +
                    "&imei=" + DeviceInfo.getDeviceId() +
                    "&feApplicationType=" + FeApplicationTypeTO.CLIENT_ANDROID_APP;

            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
            String response = Request.getStringMethod(url);
            SignInResultStatusTO statusTO = gson.fromJson(response, SignInResultStatusTO.class);
            // Any non-OK status is handled as an unknown user: the profile is posted as a new
            // client, using the first name as nickname and the device locale's language.
            if (!SignInResultStatusTO.OK.equals(statusTO.getErrorCode())) {
                client = new ClientTO();
                client.setFacebookId(user.optString("id"));
                client.setEmail(String.valueOf(user.optString("email")));
                client.setFirstName(user.optString("first_name"));
                Configuration config = ValdaniaApplication.getInstance().getResources().getConfiguration();
                client.setPreferredLanguageCode(config.locale.getLanguage());
                client.setLastName(user.optString("last_name"));
                client.setNickname(user.optString("first_name"));

                String signUpUrl = "https://service.example/app-be-prod/rest/client/userService/v01/signUp";
                // The sign-up response is not read; whether it worked is judged only by the second
                // sign-in below.
                Request.postStringMethod(signUpUrl, new Gson().toJson(client));

                // login
                response = Request.getStringMethod(url);
                statusTO = gson.fromJson(response, SignInResultStatusTO.class);

                // A second non-OK status clears client and returns early, so onPostExecute shows
                // the failure dialog.
                if (!ResultStatusTO.OK.equals(statusTO.getErrorCode())) {
                    client = null;
                    return null;
                }
            }
            // Uses the sign token from whichever sign-in attempt succeeded.
            String getClientUrl = "https://service.example/app-be-prod/rest/client/userService/v01/getClient" +
                    "?signToken=" + statusTO.getSignToken();
            String clientResponse = Request.getStringMethod(getClientUrl);
            // Replaces any temporary sign-up object with the server's record and caches it for the
            // rest of the app.
            client = gson.fromJson(clientResponse, ClientTO.class);
            VenuesCache.getInstance().setClient(client);
        } catch (IOException e) {
            e.printStackTrace();
            client = null;
        } catch (Exception e) {
            e.printStackTrace();
            client = null;
        }

        return null;
    }

    /**
     * Called on the UI thread from the welcome dialog's callbacks, after the progress dialog is
     * dismissed.
     */
    protected abstract void success();

    public abstract void canceled();
}
