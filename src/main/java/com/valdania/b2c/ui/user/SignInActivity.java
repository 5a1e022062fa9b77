package com.valdania.b2c.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valdania.R;
import com.valdania.b2c.api.user.FacebookSignInTask;
import com.valdania.b2c.api.user.ResetPasswordTask;
import com.valdania.b2c.api.user.SignInTask;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Sign-in form: e-mail and password, password reset for the entered e-mail, sign-up, and sign-in
 * with Facebook. A successful sign-in closes this screen; MainFragment reads the signed-in client
 * from VenuesCache when it resumes.
 */
public class SignInActivity extends ValdaniaActivity {

    private CallbackManager mCallbackManager;

    private SignInTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText emailEdit = (EditText) findViewById(R.id.sign_in_email);
        final EditText passwordEdit = (EditText) findViewById(R.id.sign_in_password);

        findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier request is cancelled first, so at most one sign-in task runs at a
                // time.
                if (mTask != null) {
                    mTask.cancel(true);
                }
                mTask = new SignInTask(emailEdit.getText().toString().trim(), passwordEdit.getText().toString(), SignInActivity.this) {
                    @Override
                    protected void success() {
                        onBackPressed();
                    }
                };
                mTask.execute();
            }
        });

        findViewById(R.id.sign_in_forgotten_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ResetPasswordTask(emailEdit.getText().toString().trim(), SignInActivity.this).execute();
            }
        });

        findViewById(R.id.sign_in_sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
                // SignUpActivity.onBackPressed reverses this pair with the slide-right pair.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        // FacebookSignInTask signs in with the user's id and e-mail and, the first
                        // time, signs up with the names as well.
                        new FacebookSignInTask(SignInActivity.this, user) {
                            @Override
                            protected void success() {
                                onBackPressed();
                            }

                            @Override
                            public void canceled() {
                                // The task does not call this.
                            }
                        }.execute();
                    }
                });
                // The Graph API returns only the fields asked for.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // The user closed the Facebook login; nothing to do.
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                ThemedDialogFragment.createDialog(SignInActivity.this, R.string.sorry, R.string.problem_signing_in, null);
            }
        });

        findViewById(R.id.sign_in_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.sign_in);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login result comes back here and goes on to the registered callback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide-left pair MainFragment opens this screen with.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
