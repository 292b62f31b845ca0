package com.galbeto.kafe.Listeners;

/**
 * Callback interface that reports an int action code through its onButtonClicked method.
 */
public interface OnButtonClicked {
    void onButtonClicked(int actionDone);
}
