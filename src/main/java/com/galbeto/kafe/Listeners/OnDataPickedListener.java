package com.galbeto.kafe.Listeners;

/**
 * Callback interface that delivers one picked data string through onDataPicked.
 */
public interface OnDataPickedListener {
    void onDataPicked(String data);
}
