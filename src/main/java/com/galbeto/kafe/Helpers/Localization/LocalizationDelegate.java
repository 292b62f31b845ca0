/*
 * Adds nothing to LocalizationActivityDelegate; it only passes the activity to that constructor.
 */
package com.galbeto.kafe.Helpers.Localization;

import android.app.Activity;

@Deprecated
public class LocalizationDelegate extends LocalizationActivityDelegate
{

    public LocalizationDelegate(Activity activity) {
        super(activity);
    }
}
