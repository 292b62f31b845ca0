/*
 * Shows the paid-like notification layout. One handler opens PaymentActivity, and the other
 * finishes this screen to return to the one below.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;

public class TutorialLikeActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_paid_like);
    }

    public void paymentScreenClick(View v) {
        startActivity(new Intent(this, PaymentActivity.class));
    }

    public void closeScreenClick(View v) {
        finish();
    }
}
