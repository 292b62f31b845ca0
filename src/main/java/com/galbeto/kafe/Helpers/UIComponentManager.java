/*
 * Holds views that other code needs to change: the main and options toolbars, the bottom bar and
 * the first-launch Activity, each registered through its setter. Options mode swaps which of the
 * two toolbars is visible, so both must be set before it is enabled or disabled. The new-message
 * icon calls go to the bottom bar, which must be set first.
 */
package com.galbeto.kafe.Helpers;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.galbeto.kafe.CustomView.BottomBar;
import com.galbeto.kafe.Views.FirstLaunchActivity;

public class UIComponentManager {
    private static UIComponentManager ourInstance;
    private Toolbar toolbar;
    private Toolbar optionsToolbar;
    private BottomBar bottomBar;

    /**
     * Tracks which toolbar is visible, so disableOptionsMode can tell whether there is anything to
     * switch back.
     */
    private boolean isOptionModeEnabled = false;
    private FirstLaunchActivity firstLaunchActivity;

    private UIComponentManager() {
    }

    public static UIComponentManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new UIComponentManager();
        }

        return ourInstance;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public Toolbar getOptionsToolbar() {
        return optionsToolbar;
    }

    public void setOptionsToolbar(Toolbar optionsToolbar) {
        this.optionsToolbar = optionsToolbar;
    }

    public void setBottomBar(BottomBar bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void enableOptionsMode() {
        isOptionModeEnabled = true;

        // getInstance() returns this same object, since the only instance is the singleton.
        getInstance().getOptionsToolbar().setVisibility(View.VISIBLE);
        getInstance().getToolbar().setVisibility(View.GONE);
    }

    public void disableOptionsMode() {
        // A disable call without an earlier enable leaves both toolbars as they are.
        if (isOptionModeEnabled) {
            isOptionModeEnabled = false;

            getInstance().getOptionsToolbar().setVisibility(View.GONE);
            getInstance().getToolbar().setVisibility(View.VISIBLE);
        }
    }

    public boolean isOptionModeEnabled() {
        return isOptionModeEnabled;
    }

    public void enableNewMessageIcon() {
        // Show and hide use the same index, 1.
        bottomBar.showNotifyIcon(1);
    }

    public void disableNewMessageIcon() {
        bottomBar.hideNotifyIcon(1);
    }

    public void disableFirstLaunchScreen() {
        // Does nothing if no Activity was registered; the reference is kept after finish, so a
        // later call finishes it again.
        if (firstLaunchActivity != null) {
            firstLaunchActivity.finish();
        }
    }

    public void setFirstLaunchActivity(FirstLaunchActivity activity) {
        firstLaunchActivity = activity;
    }
}
