package com.galbeto.kafe.Models;

/**
 * One onboarding page of IntroAdapter: the drawable it shows.
 */
public class IntroItem {
    private int resId;

    public IntroItem(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
