package com.galbeto.kafe.Listeners;

import android.location.Location;

/**
 * Callback interface that receives an Android Location through its onReceived method.
 */
public interface OnLocationReceivedListener {
    void onReceived(Location location);
}
