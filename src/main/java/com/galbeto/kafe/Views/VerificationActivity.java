/*
 * Shows whether the current user's Instagram and Facebook accounts are verified and lets the user
 * verify either one. Instagram goes through InstagramOAuthActivity, and onActivityResult sends the
 * token it returns to the server. Facebook goes through a login button driven in code, and
 * verifyFB sends the token it yields. Both server calls answer on an OkHttp worker thread, so the
 * label updates are posted to the UI thread. Results that are not an OK answer to the Instagram
 * request are passed to the Facebook callback manager that verifyFbClick creates.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class VerificationActivity extends LocalizationActivity {

    /**
     * Request code for the Instagram step; onActivityResult uses it to tell that result apart from
     * the Facebook login's.
     */
    public static final int REQUEST_VERIFICATION = 101;

    private User user;

    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setttings_verification);

        // Read once here; the labels below and both click handlers use this snapshot of the user's
        // verified flags.
        user = UserAccount.getInstance().getCurrentUser();

        if(user.isInstagramVerified()) {
            ((TextView) findViewById(R.id.tvInstaVerified)).setText(getString(R.string.social_verified));
        } else {
            ((TextView) findViewById(R.id.tvInstaVerified)).setText(getString(R.string.social_not_verified));
        }

        if(user.isFacebookVerified()) {
            ((TextView) findViewById(R.id.tvFbVerified)).setText(getString(R.string.social_verified));
        } else {
            ((TextView) findViewById(R.id.tvFbVerified)).setText(getString(R.string.social_not_verified));
        }
    }

    /**
     * A click does nothing when the account is already verified.
     */
    public void verifyInstaClick(View view) {
        if(!user.isInstagramVerified()) {
            Intent intent = new Intent(this, InstagramOAuthActivity.class);

            startActivityForResult(intent, REQUEST_VERIFICATION);
        }
    }

    public void verifyFbClick(View view) {
        if(!user.isFacebookVerified()) {
            // A new manager is made on each click, and onActivityResult forwards results to the
            // latest one.
            callbackManager = CallbackManager.Factory.create();

            // The button is never added to the layout; it exists only so that performClick starts
            // the login flow with these permissions.
            LoginButton loginButton = new LoginButton(this);
            loginButton.setReadPermissions("email", "public_profile", "user_hometown", "user_birthday", "user_education_history", "user_friends");
            // Callback registration

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    try {
                        // The login token is sent to the server along with the app's own access
                        // token; a thrown IOException is only printed.
                        verifyFB(loginResult.getAccessToken().getToken());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Cancelling or failing the login leaves the label as it is.
                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                }
            });

            loginButton.performClick();
        }
    }

    private void verifyFB(String facebookToken) throws IOException {
        ApiService.getInstance().verifyFB(facebookToken,
                UserAccount.getInstance().getAccessToken(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only the body is released; the status code stays on the Response, so
                        // isSuccessful still works after close.
                        response.close();
                        if(response.isSuccessful()) {
                            // OkHttp calls back off the main thread, so the view change is posted
                            // to the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.tvFbVerified)).setText(getString(R.string.social_verified));
                                }
                            });

                        }

                    }
                });
    }


    public void closeScreenClick(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with this request code counts as the Instagram result; any other
        // result, including a cancelled Instagram step, goes to the Facebook manager if one was
        // made.
        if(requestCode == REQUEST_VERIFICATION && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();

            // The OAuth screen's token is read from its extras under "TOKEN"; when that entry is
            // absent, no server call is made.
            String token = bundle.getString("TOKEN");

            if(token != null) {
                ApiService.getInstance().sendInstagramToken(UserAccount.getInstance()
                        .getAccessToken(), token, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.close();
                        if(response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.tvInstaVerified)).setText(getString(R.string.social_verified));
                                }
                            });
                        }
                    }
                });
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
