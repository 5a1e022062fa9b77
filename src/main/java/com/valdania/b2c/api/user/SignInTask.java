/*
 * Signs a user in on a background thread and, on success, loads and caches the client record
 * before handing control to the subclass. doInBackground posts the credentials. It then either
 * flags wrong credentials or fetches the client with the returned sign token and stores it in
 * VenuesCache. The flag and the client field carry the outcome to onPostExecute, which picks one
 * of three dialogs. Only the welcome dialog calls success(), when the user presses OK or closes
 * it.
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
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.to.SignInResultStatusTO;
import com.valdania.to.client.v01.ClientTO;
import com.valdania.to.system.v01.FeApplicationTypeTO;

import java.util.Date;

public abstract class SignInTask extends AsyncTask<Void, Void, Void> {
    private final String email;
    private ProgressDialog progressDialog;
    private ClientTO client;
    private String password;
    private FragmentActivity ctx;

    /**
     * Set only for the INVALID_CREDENTIALS code; in onPostExecute it takes priority over the
     * client field.
     */
    private boolean wrongCredentials;

    public SignInTask(String email, String password, FragmentActivity ctx) {
        this.password = password;
        this.email = email;
        this.ctx = ctx;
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
        // Order matters: wrong credentials are checked first, then a loaded client; anything else,
        // such as a network, parse or missing-client failure, gets the generic sign-in problem
        // dialog.
        try {
            if (wrongCredentials) {
                ThemedDialogFragment.createDialog(ctx, R.string.wrong_credentials_title, R.string.check_credentials, null);
            } else if (client != null) {
                ThemedDialogFragment.createDialog(ctx, ctx.getString(R.string.welcome),
                        ctx.getString(R.string.you_were_signed_in), new ThemedDialogFragment.Callbacks() {
                            @Override
                            public void onOkClick() {
                                success();
                            }

                            @Override
                            public void onCloseClick() {
                                success();
                            }
                        });
            } else {
                ThemedDialogFragment.createDialog(ctx, R.string.sorry, R.string.problem_signing_in, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... args) {
        try {
            // The credentials go in the POST body, not in the URL that servers and proxies log.
            ClientTO credentials = new ClientTO();
            credentials.setEmail(this.email);
            credentials.setPassword(this.password);
            // The query string carries only the device id and the app-type constant; the
            // JSON-serialized credentials go in the request body.
            String url = "https://service.example/backend-prod/rest/client/userService/v01/signIn?imei="
                    + DeviceInfo.getDeviceId() + "&feApplicationType=" + FeApplicationTypeTO.CLIENT_ANDROID_APP;
            GsonBuilder gBuilder = new GsonBuilder();
            gBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
            Gson gson = gBuilder.create();

            String response = Request.postStringMethod(url, gson.toJson(credentials));
            SignInResultStatusTO statusTO = gson.fromJson(response, SignInResultStatusTO.class);
            // Any error code other than INVALID_CREDENTIALS, not only OK, goes on to fetch the
            // client. A null statusTO throws here and ends in the generic failure path.
            if (SignInResultStatusTO.INVALID_CREDENTIALS.equals(statusTO.getErrorCode())) {
                wrongCredentials = true;
            } else {
                // Load the signed-in client's data with the returned sign token
                String urlGetClient = "https://service.example/backend-prod/rest/client/userService/v01/getClient?signToken=" + statusTO.getSignToken();
                String jsonClient = Request.getStringMethod(urlGetClient);
                client = gson.fromJson(jsonClient, ClientTO.class);
                // The client is stored in the shared VenuesCache singleton on the background
                // thread, before any dialog is shown.
                VenuesCache.getInstance().setClient(client);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing client makes a failure after it was assigned report as a generic problem
            // rather than a welcome.
            client = null;
        }

        return null;
    }

    /**
     * Runs on the main thread after the user dismisses the welcome dialog by either button; each
     * implementation decides what follows a successful sign-in.
     */
    protected abstract void success();
}
