/*
 * Tracks the language an activity was created with, compares it to the one LanguageSetting stores,
 * and recreates the activity when they differ.
 */
package com.galbeto.kafe.Helpers.Localization;

import android.app.Activity;
import android.content.Context;

import java.util.Locale;

/**
 * Applies the stored language to an activity and recreates it when the language changes.
 */
public class LocalizationActivityDelegate {

    private final Activity activity;
    /**
     * The language read in onCreate; null until then.
     */
    private Locale currentLanguage;

    public LocalizationActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public Context attachBaseContext(Context context) {
        return LocalizationUtility.applyLocalizationContext(context);
    }

    public void onCreate() {
        currentLanguage = LanguageSetting.getLanguage(activity);
    }

    /**
     * A screen opened before the last change is recreated when it comes back.
     */
    public void onResume() {
        if (!LanguageSetting.getLanguage(activity).equals(currentLanguage)) {
            activity.recreate();
        }
    }

    public void setLanguage(String language) {
        Locale locale = new Locale(language);
        // Choosing the stored language again does nothing, so no hooks run and no recreate
        // happens.
        if (locale.equals(LanguageSetting.getLanguage(activity))) {
            return;
        }
        if (activity instanceof OnLocaleChangedListener) {
            ((OnLocaleChangedListener) activity).onBeforeLocaleChanged();
        }
        // The language is stored before recreate, so the new instance's onCreate reads it;
        // currentLanguage is updated so that this instance's onResume no longer sees a mismatch.
        LanguageSetting.setLanguage(activity, language);
        currentLanguage = locale;
        activity.recreate();
        if (activity instanceof OnLocaleChangedListener) {
            ((OnLocaleChangedListener) activity).onAfterLocaleChanged();
        }
    }
}
