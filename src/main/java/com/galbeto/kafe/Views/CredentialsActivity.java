/*
 * Collects an email and a password typed twice, checks them on the device in a fixed order, and
 * only then sends a sign-up request through ApiService. showBasicScreenClick is the click handler
 * that drives the whole flow. A loading dialog covers the request and is dismissed on both failure
 * and response. A successful response opens a verification dialog whose button ends this screen,
 * and the loadingDialog field is the state shared by the show and dismiss helpers.
 */
package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.CustomView.LoadingDialog;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class CredentialsActivity extends LocalizationActivity {

    private EditText repeatPass;
    private EditText pass;
    private EditText email;
    /**
     * Set by showLoadingDialog and read by dismissLoadingDialog; it stays null until the first
     * request, so a dismiss before then does nothing.
     */
    private LoadingDialog loadingDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credentials);
        email = findViewById(R.id.eEmail);
        pass = findViewById(R.id.ePass);
        repeatPass = findViewById(R.id.eRepeatPass);
    }

    /**
     * The checks run one at a time and each failure shows its own toast and returns, so only the
     * first problem is reported and no request is sent.
     */
    public void showBasicScreenClick(View view){
        String emailString = email.getText().toString();
        String passString = pass.getText().toString();
        String repPassString = repeatPass.getText().toString();

        boolean isEmailWrong = !Patterns.EMAIL_ADDRESS.matcher(emailString).matches();
        if(isEmailWrong){
            Toast.makeText(getApplicationContext(), getString(R.string.wrong_email), Toast.LENGTH_SHORT).show();
            return;
        }

        // More than 5 characters means at least 6: "abc12" (5 characters) is rejected and "abc123"
        // (6 characters) passes.
        boolean isPassLongEnough = passString.length()>5;
        if(!isPassLongEnough){
            Toast.makeText(getApplicationContext(), getString(R.string.min_pass), Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison is exact, so letter case and trailing spaces count.
        boolean isSamePass = passString.equals(repPassString);
        if(!isSamePass){
            Toast.makeText(getApplicationContext(), getString(R.string.pass_dont_match), Toast.LENGTH_SHORT).show();
            return;
        }

        // The upper limit is 20 characters. Because this check comes after the match check, a
        // 21-character password typed the same way twice is rejected only here.
        boolean isPassShortEnough = passString.length()<21;
        if(!isPassShortEnough){
            Toast.makeText(getApplicationContext(), getString(R.string.pass_too_long), Toast.LENGTH_SHORT).show();
            return;
        }
        // Shown before the request starts, so the user sees progress while the call is pending.
        showLoadingDialog();
        ApiService.getInstance().signUp(emailString, passString, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the loading dialog is closed; no message is shown for a network failure.
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // isSuccessful covers 2xx statuses; any other status is reported as a wrong email
                // or password.
                if(response.isSuccessful()){
                    showVerificationDialog();
                } else {
                    // The toast is posted with runOnUiThread, so it runs on the main thread
                    // whichever thread delivers the response.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.email_or_pass_inc), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
    }

    /**
     * The dialog's button finishes this activity whatever status value it passes.
     */
    private void showVerificationDialog(){
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.verification));
        confirmationDialog.setText(getString(R.string.verification_text));
        confirmationDialog.setIconRes(R.drawable.kafe_logo);
        confirmationDialog.setNotification(true);
        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int stat) {
                finish();
            }
        });
        confirmationDialog.setNotification(true);
        confirmationDialog.show(getSupportFragmentManager(),"Show");
    }

    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(),"Diag");
    }

    /**
     * dismissAllowingStateLoss does not throw if the dismiss arrives after the activity has saved
     * its state.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }
}
