package com.galbeto.kafe.Views;

import android.os.Bundle;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.R;

/**
 * Welcome screen that MainActivity puts over itself on the first start of each day. It stays
 * while the people list loads behind it: it registers with UIComponentManager, and the list closes
 * it through disableFirstLaunchScreen once its first page has arrived. Back also closes it.
 */
public class FirstLaunchActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);
        UIComponentManager.getInstance().setFirstLaunchActivity(this);
    }
}
