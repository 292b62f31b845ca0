/*
 * A settings menu whose handlers each take a View: most open another screen, and one shares an
 * invite. Deleting the account and logging out both end by calling UserAccount.cleanData with this
 * activity. Deletion asks for confirmation in a dialog first. Logout contacts the server only when
 * a device token is stored.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SettingsActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

    }

    public void showAccountPrefsClick(View v) {
        startActivity(new Intent(this, AccountPreferencesActivity.class));
    }

    public void showBlockedUsersClick(View v) {
        startActivity(new Intent(this, BlockUsersActivity.class));
    }

    public void showVerificationSceenClick(View v) {
        startActivity(new Intent(this, VerificationActivity.class));
    }

    public void showContactUsSceenClick(View v) {
        startActivity(new Intent(this, ContactUsActivity.class));
    }

    public void showPaymentSceenClick(View v) {
        startActivity(new Intent(this, PaymentActivity.class));
    }

    public void shareClick(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the invite string and the app URL joined by a single space.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text) + " " + getString(R.string.app_url));
        sendIntent.setType("text/plain");
        // The chooser lets the user pick which app receives the plain-text ACTION_SEND intent.
        startActivity(Intent.createChooser(sendIntent, "Share using"));

    }

    /**
     * The server request starts only after a button in the ConfirmationDialog is pressed, which
     * routes the press to deleteAccount.
     */
    public void deleteAccountClick(View v) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getString(R.string.delete_account));
        dialog.setText(getString(R.string.delete_confirm));
        dialog.setIconRes(R.drawable.delete_confirmation_icon);
        dialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int i) {
                deleteAccount();
            }
        });
        dialog.show(getSupportFragmentManager(), "Show");
    }

    /**
     * Sends the delete request with the current access token. Local data is cleared only once a
     * response arrives, whatever its HTTP status.
     */
    private void deleteAccount() {
        try {
            ApiService.getInstance().deleteProfile(UserAccount.getInstance().getAccessToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // cleanData is posted through runOnUiThread so that it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserAccount.getInstance().cleanData(SettingsActivity.this);
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * logout declares IOException, so the call must be wrapped here.
     */
    public void logoutClick(View v) {
        try {
            logout();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void launchLanguageSelectorClick(View v) {
        startActivity(new Intent(this, LanguageSelectorActivity.class));
    }

    private void logout() throws IOException {
        // A missing "deviceToken" preference reads as "", which takes the else branch and clears
        // local data without contacting the server.
        String deviceToken = UserAccount.getInstance().getSharedPreferences().getString("deviceToken", "");
        if (!deviceToken.isEmpty()) {
            ApiService.getInstance().logout(deviceToken, UserAccount.getInstance().getAccessToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed logout request still clears local data, so the user is signed out
                    // on this device either way.
                    UserAccount.getInstance().cleanData(SettingsActivity.this);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Local data is cleared on any server response, whatever its status, as it
                    // is when no response comes.
                    UserAccount.getInstance().cleanData(SettingsActivity.this);
                }
            });

        } else {
            UserAccount.getInstance().cleanData(SettingsActivity.this);
        }


    }

    public void closeScreenClick(View v) {
        // Closes settings and returns to the screen below it in the back stack.
        finish();
    }
}
