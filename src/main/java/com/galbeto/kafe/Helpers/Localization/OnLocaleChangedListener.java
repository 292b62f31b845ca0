package com.galbeto.kafe.Helpers.Localization;

/**
 * A listener interface that allows activities to apply translations to views if Locale is changed.
 */
public interface OnLocaleChangedListener {

    /**
     * Called before the new locale is applied.
     */
    void onBeforeLocaleChanged();

    /**
     * Called after the change so views can reload translated text.
     */
    void onAfterLocaleChanged();
}
