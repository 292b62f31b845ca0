/*
 * Stores the chosen language code in a private preferences file of its own and turns it back into
 * a Locale; with nothing stored, the device's default locale is returned.
 */
package com.galbeto.kafe.Helpers.Localization;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Keeps the chosen language in its own preferences file; without a choice the device's language
 * is used.
 */
public class LanguageSetting {

    private static final String PREFERENCE_LANGUAGE = "pref_language";
    private static final String KEY_LANGUAGE = "key_language";

    public static void setLanguage(Context context, String language) {
        getPreferences(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public static Locale getLanguage(Context context) {
        String language = getPreferences(context).getString(KEY_LANGUAGE, null);
        // Only the language is stored, so the Locale built here carries no country.
        return language == null ? Locale.getDefault() : new Locale(language);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_LANGUAGE, Context.MODE_PRIVATE);
    }
}
