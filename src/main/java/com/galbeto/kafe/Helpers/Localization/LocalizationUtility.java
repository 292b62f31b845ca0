package com.galbeto.kafe.Helpers.Localization;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocalizationUtility
{
    /**
     * Get Locale from the specified configuration.
     * @param config Configuration
     * @return Locale
     */
    public static Locale getLocaleFromConfiguration(Configuration config)
    {
        // From Android N the first entry of the locale list is taken; earlier versions read the
        // single locale field.
        Locale current;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            current = config.getLocales().get(0);
        else
            current = config.locale;
        return current;
    }

    /**
     * Apply locale to specified context in the parameter and return new context.
     * @param baseContext Context to apply locale.
     * @return New Context with applied locale.
     */
    public static Context applyLocalizationContext(Context baseContext)
    {
        // Locales compare by toString, so "en_US" and "en_us" count as equal and the base context
        // is returned unchanged.
        Locale current = getLocaleFromConfiguration(baseContext.getResources().getConfiguration());
        Locale newLocale = LanguageSetting.getLanguage(baseContext);

        // Avoid to apply if current and new are same (ignoring case).
        if (!current.toString().equalsIgnoreCase(newLocale.toString()))
        {
            // Wrapping first means the result still reports the chosen locale below Jelly Bean
            // MR1, where no configuration context is created.
            Context context = new LocalizationContext(baseContext);
            Configuration config = context.getResources().getConfiguration();

            // Apply locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(newLocale);

                LocaleList localeList = new LocaleList(newLocale);
                // Changes the process-wide default locale list, not only this context.
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);

                context = context.createConfigurationContext(config);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(newLocale);
                context = context.createConfigurationContext(config);
            }

            return context;
        }

        return baseContext;

    }
}
