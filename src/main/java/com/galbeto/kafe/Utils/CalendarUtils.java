package com.galbeto.kafe.Utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.galbeto.kafe.Listeners.EventSaveListener;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.FavouriteItem;

import java.util.TimeZone;

/**
 * Writes events into the device calendar.
 */
public class CalendarUtils {

    private static final long DEFAULT_DURATION = 60 * 60 * 1000;

    /**
     * Adds the event to the first writable calendar on the device and records it as a
     * FavouriteItem. Runs on the calling thread; the listener is called when done, also when no
     * calendar could be written (no calendar, or no calendar permission).
     */
    public static void saveEventInCalendar(EventItem eventItem, Context context, EventSaveListener listener) {
        try {
            long calendarId = getCalendarId(context);
            if (calendarId != -1) {
                long start = DateUtils.getEventDateInMillis(eventItem.getDate());
                long end = isSet(eventItem.getEndDate()) ? DateUtils.getEventDateInMillis(eventItem.getEndDate())
                        : start + DEFAULT_DURATION;

                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, eventItem.getName());
                values.put(CalendarContract.Events.DESCRIPTION, eventItem.getDescription());
                values.put(CalendarContract.Events.EVENT_LOCATION, getLocation(eventItem));
                values.put(CalendarContract.Events.DTSTART, start);
                values.put(CalendarContract.Events.DTEND, end);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                if (uri != null) {
                    FavouriteItem favouriteItem = new FavouriteItem();
                    favouriteItem.setEventId(eventItem.getId());
                    favouriteItem.setCalendarEventId(ContentUris.parseId(uri));
                    favouriteItem.saveOrUpdate("eventid = ?", eventItem.getId());
                }
            }
        } catch (SecurityException e) {
            // Calendar permission not granted: nothing is written.
            e.printStackTrace();
        }
        listener.onSaved(eventItem);
    }

    /**
     * The id of the first visible calendar the user can add events to, or -1 when there is none.
     */
    private static long getCalendarId(Context context) {
        long calendarId = -1;
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = 1 AND "
                        + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= " + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                null, CalendarContract.Calendars.IS_PRIMARY + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
            cursor.close();
        }
        return calendarId;
    }

    /**
     * "street, city, country", leaving out the parts that are not set.
     */
    private static String getLocation(EventItem eventItem) {
        StringBuilder location = new StringBuilder();
        for (String part : new String[]{eventItem.getStreet(), eventItem.getCity(), eventItem.getCountry()}) {
            if (isSet(part)) {
                if (location.length() > 0) {
                    location.append(", ");
                }
                location.append(part);
            }
        }
        return location.toString();
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty() && !value.equals("null");
    }
}
