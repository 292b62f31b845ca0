/*
 * Lets a user set a new password from a link that opens this activity with email and token query
 * parameters. The two typed entries are checked in turn for minimum length, for matching, and for
 * maximum length. Only then is ApiService.updateCredentials called with the token, new password
 * and email. On success it starts SplashActivity and finishAffinity closes every activity in the
 * task.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.SplashActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RestorePasswordActivity extends LocalizationActivity {

    private EditText pass, repeatPass;
    private String token;
    private String email;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_restore_password);

        pass = findViewById(R.id.ePass);
        repeatPass = findViewById(R.id.eRepeatPass);

        Uri data = getIntent().getData();

        // getQueryParameter throws on opaque URIs, so the link is checked to be hierarchical
        // first. When the link or its email parameter is missing, token and email both stay null.
        if (data != null && data.isHierarchical()) {
            String check = data.getQueryParameter("email");

            if (check != null) {
                email = data.getQueryParameter("email");
                token = data.getQueryParameter("token");
            }
        }
    }

    public void changePasswordClick(View view) {
        String pass = this.pass.getText().toString();
        String repeatPass = this.repeatPass.getText().toString();

        // The accepted length is 6 to 20 characters. Checks run in order, so "abcde" shows
        // min_pass, and a 25-character pair that does not match shows pass_dont_match before its
        // length is checked.
        if (pass.length() > 5) {
            if (pass.equals(repeatPass)) {
                if (pass.length() < 21) {
                    showLoadingDialog();
                    ApiService.getInstance().updateCredentials(token, pass, email, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed request only dismisses the loading dialog; the user stays
                            // on the form and can try again.
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            dismissLoadingDialog();
                            if (response.isSuccessful()) {
                                Intent intent = new Intent(RestorePasswordActivity.this, SplashActivity.class);
                                startActivity(intent);
                                // finishAffinity removes this screen and everything beneath it, so
                                // the splash starts as the only screen in the task.
                                finishAffinity();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.pass_too_long), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.pass_dont_match), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.min_pass), Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(), "Diag");
    }

    private void dismissLoadingDialog() {
        // dismissAllowingStateLoss avoids an exception if the response arrives after the activity
        // state has been saved.
        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
    }

}
