package com.galbeto.kafe;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

import org.litepal.LitePal;

/**
 * Keeps the application context for UserAccount, which is created on first use and reads the
 * preferences and the database at once, so both are ready before any screen starts. The Facebook
 * SDK is set up here for the sign-in screens.
 */
public class ApplicationSingleton extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        LitePal.initialize(this);
        FacebookSdk.sdkInitialize(context);
    }
}
