/*
 * Collects a star rating and routes the user based on it. Anything below 5 opens ContactUsActivity
 * with the "rateUs" flag, while a full 5 opens the store listing for this package. The screen
 * finishes after either route, and onDestroy always stores a "dontshowagain" flag in the
 * "apprater" preferences.
 */
package com.galbeto.kafe.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;

public class RateUsActivity extends LocalizationActivity {

    /**
     * Starts at 0, so tapping the button without choosing a rating goes to the contact screen.
     */
    private float rate = 0;

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.rate_us);

        RatingBar ratingBar = findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                rate = rating;
            }
        });
    }

    public void rateUsClick(View view) {
        // Only a rating of exactly 5 goes to the store. For example, 4.5 opens ContactUsActivity.
        if (rate < 5) {
            Intent intent = new Intent(this, ContactUsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("rateUs", true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                // Tries the store app's market URI first. If no activity can handle it,
                // startActivity throws ActivityNotFoundException and the web listing opens
                // instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        finish();
    }

    private void donwShowAgain() {
        SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        // commit writes the flag synchronously before onDestroy returns.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every exit, including the back button, so the flag is saved whether or not the
        // user rated.
        donwShowAgain();
    }
}
