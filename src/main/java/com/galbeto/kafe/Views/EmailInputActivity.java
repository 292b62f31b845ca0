/*
 * Asks for an email address and requests a password-restore link for it through
 * ApiService.forgotPassword. sendRestoreCodeClick gates the request on the isSent flag.
 * sendConfirmatonLink validates the address and runs the request behind a loading dialog. A
 * successful response sets isSent and shows a confirmation dialog, and after that later clicks
 * only show a toast instead of sending again.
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

public class EmailInputActivity extends LocalizationActivity{

    private EditText emailText;
    /**
     * Becomes true only after a successful response. A failed or non-2xx request leaves it false,
     * so the user can try again.
     */
    private boolean isSent = false;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_email);
        emailText = findViewById(R.id.eEmail);
    }

    public void sendRestoreCodeClick(View view){
        if(!isSent){
            sendConfirmatonLink();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.verify_link_already_sent), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendConfirmatonLink(){
        String email = emailText.getText().toString();
        // An address that does not match the platform email pattern stops here with a toast,
        // before any loading dialog is shown.
        boolean isEmailWrong = !Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if(isEmailWrong){
            Toast.makeText(getApplicationContext(), getString(R.string.wrong_email), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog();

        ApiService.getInstance().forgotPassword(email, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissLoadingDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dismissLoadingDialog();
                // A non-successful status closes the loading dialog without a message and leaves
                // isSent false.
                if(response.isSuccessful()){
                    isSent = true;
                    showVerificationDialog();
                }
            }
        });
    }

    private void showVerificationDialog(){
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(getString(R.string.verification));
        confirmationDialog.setText(getString(R.string.confirmation_text));
        confirmationDialog.setIconRes(R.drawable.kafe_logo);
        confirmationDialog.setNotification(true);

        // The listener body is empty, so pressing the button does not finish this activity, unlike
        // the sign-up screen.
        confirmationDialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int stat) {

            }
        });
        confirmationDialog.setNotification(true);
        confirmationDialog.show(getSupportFragmentManager(),"Show");
    }

    /**
     * Each call creates a new dialog and overwrites the field, so dismissLoadingDialog reaches
     * only the most recent one.
     */
    private void showLoadingDialog() {
        loadingDialog = new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(),"Diag");
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

}
