package com.galbeto.kafe.Views;

import android.os.Bundle;
import android.view.View;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;

/**
 * Stand-in for the Instagram sign-in screen, which can't be reached from this build: it only says
 * so, loads nothing external and always ends with RESULT_CANCELED (a real sign-in would return
 * RESULT_OK with the access token in the extra "TOKEN").
 */
public class InstagramOAuthActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_oauth);
        setResult(RESULT_CANCELED);
    }

    public void closeScreenClick(View view) {
        finish();
    }
}
