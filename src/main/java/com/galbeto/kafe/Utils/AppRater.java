package com.galbeto.kafe.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galbeto.kafe.Views.RateUsActivity;

/**
 * Asks for a rating once the app has been launched often enough over enough days. Launches and the
 * first launch time are counted in the "apprater" preferences; RateUsActivity sets
 * "dontshowagain" there when it closes, so the prompt is shown once.
 */
public class AppRater {
    private static final String PREFS = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Call on every launch of the main screen.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }

        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(DATE_FIRST_LAUNCH, firstLaunch).commit();

        // Both conditions: at least 7 launches, and at least 3 days since the first one.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            context.startActivity(new Intent(context, RateUsActivity.class));
        }
    }
}
