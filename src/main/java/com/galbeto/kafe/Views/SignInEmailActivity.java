/*
 * Reads an email and a password from two fields and applies a local length check. It then sends
 * them with ApiService.signIn while a loading dialog is shown. A successful reply is parsed into
 * the current user before the new or returning branch is chosen. Both a failed local check and a
 * non-success status show the same incorrect-credentials toast. Returning users reach the main
 * screen through a second request, setDefPreferences, chained inside the first callback.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Email/password sign-in. New users go on to BasicActivity. Returning users reach MainActivity
 * only after their online and searchable settings are updated.
 */
public class SignInEmailActivity extends LocalizationActivity {
    /**
     * eLogin holds the field with id eEmail; ePass holds the password field.
     */
    private EditText eLogin, ePass;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_email);
        eLogin = findViewById(R.id.eEmail);
        ePass = findViewById(R.id.ePass);


    }

    private void signIn() {

        // The raw text is passed on untrimmed; only validData trims, and only for its checks.
        String email = eLogin.getText().toString(), pass = ePass.getText().toString();
        if (validData(email, pass)) {

            // The dialog is dismissed at the top of both callbacks, whether the request fails or
            // answers.
            showLoadingDialog();
            ApiService.getInstance().signIn(email, pass, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dissmissLoadingDialog();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dissmissLoadingDialog();
                    // The body is read into a string once, before the status is checked, so both
                    // branches can use it.
                    String responseBody = response.body().string();

                    if (response.isSuccessful()) {
                        try {
                            // Parsing must happen before the getNewUser check below, which reads
                            // UserAccount's current user.
                            JSONParser.parseUserModel(responseBody);
                            BaseDataHolder.getInstance().loadInterests();
                            if (UserAccount.getInstance().getCurrentUser().getNewUser()) {
                                new FilterQuery().saveQuery();
                                startActivity(new Intent(SignInEmailActivity.this, BasicActivity.class));

                            } else {
                                // MainActivity opens only when the settings update answers.
                                setDefPreferences(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        new FilterQuery().saveQuery();
                                        startActivity(new Intent(SignInEmailActivity.this, MainActivity.class));
                                        // The account is marked signed only after MainActivity has
                                        // been started.
                                        UserAccount.getInstance().setSigned(true);
                                        // finishAffinity closes this activity and any below it in
                                        // the same task, so back does not lead into the sign-in
                                        // flow.
                                        finishAffinity();
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The toast is posted with runOnUiThread because it must be shown on the
                        // UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.email_or_pass_inc), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.email_or_pass_inc), Toast.LENGTH_SHORT).show();
        }


    }


    private boolean validData(String email, String pass) {
        String emailTrimmed = email.trim();
        String passTrimmed = pass.trim();
        if (emailTrimmed.length() < 6) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailTrimmed).matches())
                return false;
        }
        // A password that trims to fewer than six characters is rejected, so "  abc  " fails even
        // though it has seven characters.
        if (passTrimmed.length() < 6)
            return false;
        return true;
    }

    public void signInClick(View v) {
        signIn();
    }

    public void openSignUpEmailClick(View v) {
        startActivity(new Intent(this, CredentialsActivity.class));
    }

    public void openForgotPassScreenClick(View v) {
        startActivity(new Intent(this, EmailInputActivity.class));
    }

    /**
     * Sends online=true and searchable=true with the current access token. The caller's callback
     * receives the result.
     */
    private void setDefPreferences(Callback callback) {
        ApiService.getInstance().updateAccountSettings("online", "true", "searchable", "true", UserAccount.getInstance().getAccessToken(), callback);

    }

    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Show");

    }

    /**
     * The null check covers a dismissal requested before any dialog was shown.
     */
    private void dissmissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
