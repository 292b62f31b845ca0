package com.galbeto.kafe.Listeners;

/**
 * Callback interface with a single no-argument onSubscribe method for implementers.
 */
public interface SubscribeListener {
    void onSubscribe();
}
