/*
 * Wraps a context so that every resource lookup uses the language stored by LanguageSetting
 * instead of the wrapped context's own locale.
 */
package com.galbeto.kafe.Helpers.Localization;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LocalizationContext extends ContextWrapper {

    public LocalizationContext(Context context) {
        super(context);
    }

    @Override
    public Resources getResources() {
        // Each call builds a fresh Resources from the shared assets and display metrics, with the
        // stored language as locale.
        Configuration configuration = super.getResources().getConfiguration();
        configuration.locale = LanguageSetting.getLanguage(this);

        DisplayMetrics dm = super.getResources().getDisplayMetrics();
        return new Resources(getAssets(), dm, configuration);
    }
}
