/*
 * Broadcasts event-item changes to three separate listener lists: a finished sync with no data, a
 * saved EventItem and an updated EventItem. Each notify method calls only the listeners of its own
 * kind, in registration order, on the caller's thread. With no listeners registered, a notify call
 * does nothing.
 */
package com.galbeto.kafe.Helpers;

import com.galbeto.kafe.Listeners.EventSaveListener;
import com.galbeto.kafe.Listeners.EventSyncedListener;
import com.galbeto.kafe.Listeners.EventUpdateListener;
import com.galbeto.kafe.Models.EventItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a lazy, unsynchronized singleton. Listeners stay registered until removed, and one added
 * twice is notified twice.
 */
public class NotifyManger {
    private static NotifyManger ourInstance;

    private List<EventSyncedListener> eventSyncedListeners;
    private List<EventSaveListener> eventSaveListeners;
    private List<EventUpdateListener> eventUpdateListeners;

    public static NotifyManger getInstance() {
        if (ourInstance == null) {
            ourInstance = new NotifyManger();
        }

        return ourInstance;
    }

    private NotifyManger() {
        eventSyncedListeners = new ArrayList<>();
        eventSaveListeners = new ArrayList<>();
        eventUpdateListeners = new ArrayList<>();
    }

    public void addEventListener(EventSyncedListener listener) {
        eventSyncedListeners.add(listener);
    }

    public void addSaveEventListener(EventSaveListener listener) {
        eventSaveListeners.add(listener);
    }

    public void addUpdateEventListener(EventUpdateListener listener) {
        eventUpdateListeners.add(listener);
    }

    /**
     * List.remove takes out only the first equal occurrence, so a listener added twice is still
     * notified once after one removal.
     */
    public void removeEventListener(EventSyncedListener listener) {
        eventSyncedListeners.remove(listener);
    }

    public void removeSaveEventListener(EventSaveListener listener) {
        eventSaveListeners.remove(listener);
    }

    public void removeUpdateEventListener(EventUpdateListener listener) {
        eventUpdateListeners.remove(listener);
    }

    public void notifyEventSaved(EventItem event) {
        for (EventSaveListener item : eventSaveListeners) {
            item.onSaved(event);
        }
    }

    public void notifyEventsSynced() {
        for (EventSyncedListener item : eventSyncedListeners) {
            item.onSynced();
        }
    }

    public void notifyEventsUpdated(EventItem item) {
        for (EventUpdateListener updateListener : eventUpdateListeners) {
            updateListener.onUpdated(item);
        }
    }
}
