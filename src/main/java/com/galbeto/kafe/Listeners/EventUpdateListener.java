/*
 * Callback interface that receives the updated EventItem through its single onUpdated method.
 */
package com.galbeto.kafe.Listeners;

import com.galbeto.kafe.Models.EventItem;

public interface EventUpdateListener {
    void onUpdated(EventItem eventItem);
}
