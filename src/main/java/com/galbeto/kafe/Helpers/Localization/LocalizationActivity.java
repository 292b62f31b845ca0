/*
 * Base activity that hands its lifecycle to a LocalizationActivityDelegate: the base context is
 * passed through it on attach, the stored language is recorded in onCreate and checked again in
 * onResume, and setLanguage goes through it too. The two locale hooks do nothing here and exist
 * for subclasses to override.
 */
package com.galbeto.kafe.Helpers.Localization;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity that shows its screens in the language chosen with setLanguage.
 */
public abstract class LocalizationActivity extends AppCompatActivity implements OnLocaleChangedListener {

    private final LocalizationActivityDelegate localizationDelegate = new LocalizationActivityDelegate(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localizationDelegate.onCreate();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        localizationDelegate.onResume();
    }

    public void setLanguage(String language) {
        localizationDelegate.setLanguage(language);
    }

    @Override
    public void onBeforeLocaleChanged() {
    }

    @Override
    public void onAfterLocaleChanged() {
    }
}
