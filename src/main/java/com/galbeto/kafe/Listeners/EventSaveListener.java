/*
 * Callback interface that is notified with the EventItem that was saved.
 */
package com.galbeto.kafe.Listeners;

import com.galbeto.kafe.Models.EventItem;

public interface EventSaveListener {
    void onSaved(EventItem eventItem);
}
