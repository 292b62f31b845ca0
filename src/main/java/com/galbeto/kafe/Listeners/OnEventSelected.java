package com.galbeto.kafe.Listeners;

import com.galbeto.kafe.Models.EventItem;

/**
 * Callback interface that passes the chosen EventItem to its onEventPicked method.
 */
public interface OnEventSelected {
    void onEventPicked(EventItem eventItem);
}
