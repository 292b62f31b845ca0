/*
 * Callback interface whose single method, onSynced, takes no arguments and returns nothing.
 */
package com.galbeto.kafe.Listeners;

public interface EventSyncedListener {
    void onSynced();
}
