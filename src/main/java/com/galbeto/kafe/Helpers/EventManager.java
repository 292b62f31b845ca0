/*
 * Routes events by an action string. Callbacks are registered together with an action, and
 * notifyEventCompleted calls each callback whose action equals the given one, in registration
 * order, passing the data through unchanged. The instance is created eagerly when the class loads.
 */
package com.galbeto.kafe.Helpers;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    public static final String BLOCK_USER_ACTION = "block_user";
    private static final EventManager ourInstance = new EventManager();
    private List<EventAction> eventCallbacks;

    public static EventManager getInstance() {
        return ourInstance;
    }

    private EventManager() {
        eventCallbacks = new ArrayList<>();
    }

    public void addEventCallback(String action, EventCallback eventCallback) {
        // A callback added for two actions, or twice for one action, gets one entry for each
        // registration.
        eventCallbacks.add(new EventAction(eventCallback, action));
    }

    public void notifyEventCompleted(String action, Object data) {
        for (EventAction item : eventCallbacks) {
            if (item.getAction().equals(action)) {
                item.getEventCallback().onEventCompleted(data);
            }
        }
    }

    /**
     * Matches by identity and removes only the last entry found for the callback, so a callback
     * with several registrations needs one call per entry.
     */
    public void removeEventCallback(EventCallback eventCallback) {
        EventAction removeAction = null;
        for (EventAction item : eventCallbacks) {
            if (item.getEventCallback() == eventCallback) {
                removeAction = item;
            }
        }
        if (removeAction != null) {
            eventCallbacks.remove(removeAction);
        }
    }

    public class EventAction {
        private EventCallback eventCallback;
        private String action;

        public EventAction(EventCallback eventCallback, String action) {
            this.eventCallback = eventCallback;
            this.action = action;
        }

        public EventCallback getEventCallback() {
            return eventCallback;
        }

        public String getAction() {
            return action;
        }
    }

    public interface EventCallback {
        void onEventCompleted(Object data);
    }
}
