package com.galbeto.kafe.Models;

import org.litepal.crud.DataSupport;

/**
 * An event saved into the device calendar: the event id and the id of the calendar entry made
 * for it. Stored locally with one row per eventid.
 */
public class FavouriteItem extends DataSupport {

    private String eventId;
    private long calendarEventId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setCalendarEventId(long calendarEventId) {
        this.calendarEventId = calendarEventId;
    }
}
