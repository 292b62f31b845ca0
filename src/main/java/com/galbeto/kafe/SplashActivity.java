package com.galbeto.kafe;

import android.content.Intent;
import android.os.Bundle;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Views.SignInMainActivity;

/**
 * The launcher: a signed-in user goes to the main screen, anyone else to the sign-in screen.
 */
public class SplashActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (UserAccount.getInstance().isSigned()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, SignInMainActivity.class));
        }
        finish();
    }
}
