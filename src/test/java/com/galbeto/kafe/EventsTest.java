/*
 * Robolectric tests that drive the events page of the main screen, with its All, Saved and Local
 * tabs, the event details screen, the start-date filter and the event card in the people list.
 * Each test first sets up server state through AppRun, either as a signed-in account or with
 * direct calls. It then clicks real views and polls with AppRun.waitFor until the asynchronous
 * loads reach the expected rows. The helpers find a fragment's root view by its exact class, lay a
 * list out tall enough that every row is a child, and read the account's liked event ids back from
 * the server as a compact JSON string. Calendar writes are checked through the shadow content
 * resolver. Saved events are also checked in the LitePal database.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.FavouriteItem;
import com.galbeto.kafe.Views.EventActivity;
import com.galbeto.kafe.Views.Fragments.CalendarListFragment;
import com.galbeto.kafe.Views.Fragments.EventFragments.AllEventsFragment;
import com.galbeto.kafe.Views.Fragments.EventFragments.LocalEventsFragment;
import com.galbeto.kafe.Views.Fragments.EventFragments.SavedEventsFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.AllFriendListFragment;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Event names exactly as the rows show them; rows are matched by full text, so a change in the
     * server's names breaks every lookup.
     */
    private static final String JAZZ = "Mbrëmje xhazi", BEACH = "Festë në plazh", HIKE = "Ecje në Dajt", FILM = "Natë kinemaje";
    /**
     * The order is part of the check: assertArrayEquals compares the requested permissions
     * position by position, so the app must ask for write before read.
     */
    private static final String[] CALENDAR = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};

    /**
     * The All tab is expected to hold five events, the Local tab only FILM at the coordinates
     * below, and the Saved tab only BEACH.
     */
    @Test
    public void eventsPageListsAllLocalAndSavedAndSearchNarrowsEach() throws Exception {
        // Each test signs in with its own email, so likes made here never show up in another
        // test's savedIds.
        String token = AppRun.signedIn("ev-lists@example.com", "Ana", "female", "male").getString("token");
        AppRun.call("POST", "user/location", token, "lat", "42.068", "lng", "19.512");
        // event/like toggles, so one call leaves ev-beach saved, and that is what the Saved tab
        // must list.
        AppRun.call("POST", "event/like", token, "id", "ev-beach");
        MainActivity main = eventsPage();
        RecyclerView all = list(main, AllEventsFragment.class);
        AppRun.waitFor(() -> names(all).size() == 5);

        // Tab indexes as the lists show them: 0 is All, 1 is Saved, 2 is Local.
        tab(main, 2);
        AppRun.waitFor(() -> names(list(main, LocalEventsFragment.class)).equals(Arrays.asList(FILM)));
        tab(main, 1);
        RecyclerView saved = list(main, SavedEventsFragment.class);
        AppRun.waitFor(() -> names(saved).equals(Arrays.asList(BEACH)));
        // The Saved page's empty-state view; it is taken once and polled after each search below.
        View noData = page(main, SavedEventsFragment.class).findViewById(R.id.tvNoData);
        assertEquals(View.GONE, noData.getVisibility());
        // Without a network a search empties the list and says there is nothing.
        try (AutoCloseable offline = AppRun.offline("event/search")) {
            search(main, SavedEventsFragment.class, "plazh");
            AppRun.waitFor(() -> noData.getVisibility() == View.VISIBLE && names(saved).isEmpty());
        }

        // "xhaz" matches only JAZZ, which is not saved: the Saved tab must go empty while All
        // narrows to that one row.
        search(main, SavedEventsFragment.class, "xhaz");
        AppRun.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        search(main, AllEventsFragment.class, "xhaz");
        AppRun.waitFor(() -> names(all).equals(Arrays.asList(JAZZ)));

        // A search typed while the page is still loading: only its answer is shown.
        MainActivity again;
        // The page is built and the search typed while this thread holds the server object's
        // monitor, and settle lets the page run meanwhile. The checks after the block expect the
        // search's result to win over the page's first load.
        synchronized (AppRun.server()) {
            again = eventsPage();
            search(again, AllEventsFragment.class, "xhaz");
            AppRun.settle(1500);
        }
        RecyclerView searched = list(again, AllEventsFragment.class);
        AppRun.waitFor(() -> names(searched).equals(Arrays.asList(JAZZ)));
        // A late answer to the first load would replace the rows after the wait succeeds; the
        // pause and the second assert catch that.
        AppRun.settle(500);
        assertEquals(Arrays.asList(JAZZ), names(searched));

        // Made again (a rotation), the page still opens its other tabs.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.waitFor(() -> true);
        // recreate destroys and rebuilds the activity and its fragments. Selecting tab 1 on the
        // new instance proves that the tab layout still drives the rebuilt pager.
        turned.recreate();
        tab(turned.get(), 1);
        AppRun.waitFor(() -> names(list(turned.get(), SavedEventsFragment.class)).equals(Arrays.asList(BEACH)));
    }

    /**
     * One account's liked set on the server and the Saved list must change together, both with and
     * without calendar permission.
     */
    @Test
    public void heartSavesAndUnsavesWithCalendarEntryAndTheSavedTabFollows() throws Exception {
        String token = AppRun.signedIn("ev-save@example.com", "Ana", "female", "male").getString("token");
        AppRun.call("POST", "user/location", token, "lat", "42.068", "lng", "19.512");
        AppRun.call("POST", "event/like", token, "id", "ev-beach");
        MainActivity main = eventsPage();
        RecyclerView all = list(main, AllEventsFragment.class), saved = list(main, SavedEventsFragment.class), local = list(main, LocalEventsFragment.class);
        // Each tab is visited so that its list loads before the combined wait below.
        tab(main, 1);
        tab(main, 2);
        AppRun.waitFor(() -> names(local).size() == 1 && names(saved).size() == 1 && names(all).size() == 5);

        // Without calendar permission: both calendar permissions are asked, the save still goes on.
        row(all, JAZZ).findViewById(R.id.butSaveEvent).performClick();
        // No permission was granted yet in this test (calendar() is only called later), so the
        // click has to ask for both calendar permissions.
        assertArrayEquals(CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        AppRun.waitFor(() -> names(saved).equals(Arrays.asList(BEACH, JAZZ)));
        // savedIds keeps the server's order, which puts the new ev-jazz first. The Saved tab lists
        // BEACH before JAZZ.
        assertEquals("[\"ev-jazz\",\"ev-beach\"]", savedIds(token));
        // A heart on an already saved row unsaves it.
        row(all, BEACH).findViewById(R.id.butSaveEvent).performClick();
        AppRun.waitFor(() -> names(saved).equals(Arrays.asList(JAZZ)));
        assertEquals("[\"ev-jazz\"]", savedIds(token));

        // With it, a save from the Local tab also writes the device calendar.
        ShadowContentResolver calendar = calendar();
        row(local, FILM).findViewById(R.id.butSaveEvent).performClick();
        AppRun.waitFor(() -> names(saved).equals(Arrays.asList(JAZZ, FILM)));
        // Exactly one insert: the saves above ran without permission and wrote nothing to the
        // calendar.
        assertEquals(1, calendar.getInsertStatements().size());
        assertEquals(FILM, calendar.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        // 7 is the value the calendar() cursor returns from getLong, so the app took the calendar
        // id from its Calendars query.
        assertEquals(Long.valueOf(7), calendar.getInsertStatements().get(0).getContentValues().getAsLong(CalendarContract.Events.CALENDAR_ID));
        // The first FavouriteItem row in the local database must be the film, the one save made
        // with calendar access.
        assertEquals("ev-film", DataSupport.findAll(FavouriteItem.class).get(0).getEventId());

        // Unsaving from the Saved tab drops it there and on the server.
        row(saved, JAZZ).findViewById(R.id.butSaveEvent).performClick();
        // The server and the list update on their own schedules, so both are polled in one
        // condition.
        AppRun.waitFor(() -> savedIds(token).equals("[\"ev-film\"]") && names(saved).equals(Arrays.asList(FILM)));
    }

    @Test
    public void eventDetailsShowTheEventAndSaveReturnsSavedToTheList() throws Exception {
        String token = AppRun.signedIn("ev-detail@example.com", "Ana", "female", "male").getString("token");
        MainActivity main = eventsPage();
        RecyclerView all = list(main, AllEventsFragment.class);
        AppRun.waitFor(() -> names(all).size() == 5);

        // The row starts EventActivity for a result. Robolectric only records the intent, so the
        // details screen is built from that recorded intent.
        row(all, HIKE).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        EventActivity details = Robolectric.buildActivity(EventActivity.class, started.intent).setup().get();
        assertEquals(HIKE, text(details, R.id.tvName));
        assertEquals("Tirana, Albania", text(details, R.id.tvLocation));
        assertEquals("Teleferiku i Dajtit", text(details, R.id.tvStreet));
        assertEquals("Ecje në grup deri në majë të malit Dajt.", text(details, R.id.tvDescritpion));
        // The date is shown in the default locale as "dd MMMM yyyy, HH:mm". The hike is nine UTC
        // days ahead at 08:00, and contains() allows other text around it.
        assertTrue(text(details, R.id.tvDate).contains(LocalDate.now(ZoneOffset.UTC).plusDays(9).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.getDefault())) + ", 08:00"));

        saveButton(details).performClick();
        // This test never granted calendar permission, so the details screen asks for both and
        // still saves.
        assertArrayEquals(CALENDAR, shadowOf(details).getLastRequestedPermission().requestedPermissions);
        AppRun.waitFor(() -> details.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[\"ev-hike\"]", savedIds(token));
        // Saving finishes the screen with RESULT_OK. receiveResult hands that result back to main,
        // and the list must then draw the heart as selected.
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        // The heart's state is read from the resource id the drawable was created from.
        AppRun.waitFor(() -> shadowOf(((ImageButton) row(all, HIKE).findViewById(R.id.butSaveEvent)).getDrawable()).getCreatedFromResId() == R.drawable.favourite_selected_icon);
        AppRun.waitFor(() -> names(list(main, SavedEventsFragment.class)).contains(HIKE));

        // Saving an event already saved keeps it saved (event/like toggles) and adds no calendar entry.
        ShadowContentResolver calendar = calendar();
        // A second details screen is built from the same intent, for an event that is already
        // saved.
        EventActivity again = Robolectric.buildActivity(EventActivity.class, started.intent).setup().get();
        saveButton(again).performClick();
        // Nothing visible changes here, so a fixed pause replaces a wait before the server and the
        // calendar are read.
        AppRun.settle(1000);
        assertEquals("[\"ev-hike\"]", savedIds(token));
        // Permission is granted at this point, so zero inserts shows that the app skipped the save
        // rather than being refused.
        assertEquals(0, calendar.getInsertStatements().size());

        // Details shows what the list shows: saved from All after the Local tab loaded its own copy, it isn't posted again.
        AppRun.call("POST", "user/location", token, "lat", "42.068", "lng", "19.512");
        tab(main, 2);
        AppRun.waitFor(() -> names(list(main, LocalEventsFragment.class)).equals(Arrays.asList(FILM)));
        tab(main, 0);
        row(all, FILM).findViewById(R.id.butSaveEvent).performClick();
        AppRun.waitFor(() -> savedIds(token).contains("ev-film"));
        row(all, FILM).performClick();
        // The details screen opened from the All row must see FILM as saved already. If it posted
        // again, the toggle would drop ev-film.
        saveButton(Robolectric.buildActivity(EventActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get()).performClick();
        AppRun.settle(1000);
        assertTrue(savedIds(token).contains("ev-film"));
        assertEquals(1, calendar.getInsertStatements().size());
    }

    @Test
    public void filterByStartDateBeforeReloadsTheListUpToThePickedDay() throws Exception {
        AppRun.signedIn("ev-filter@example.com", "Ana", "female", "male");
        MainActivity main = eventsPage();
        RecyclerView all = list(main, AllEventsFragment.class);
        AppRun.waitFor(() -> names(all).size() == 5);

        // The filter dialog fragment is found by the tag "Filter", and its date picker by the tag
        // "Show".
        main.findViewById(R.id.butFilterEvents).performClick();
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Filter") != null);
        Dialog filter = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Filter")).getDialog();
        filter.findViewById(R.id.butPickSDay).performClick();
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Show") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Show")).getDialog();
        LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(6);
        // DatePicker months count from 0, while LocalDate months count from 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView shown = filter.findViewById(R.id.tvPickSDate);
        // The label shows day/month/year without zero padding, built the same way from the
        // LocalDate fields.
        AppRun.waitFor(() -> shown.getText().toString().equals(day.getDayOfMonth() + "/" + day.getMonthValue() + "/" + day.getYear()));

        // "Before" is preselected: events starting on or before the picked day (the beach party is on it).
        filter.findViewById(R.id.butApply).performClick();
        // The day picked is six UTC days ahead, and only JAZZ and BEACH start on or before it.
        AppRun.waitFor(() -> names(all).size() == 2 && names(all).containsAll(Arrays.asList(JAZZ, BEACH)));
    }

    /**
     * A second account of the opposite kind gives Ana someone in her people list. View type 1
     * there is the event card placed first.
     */
    @Test
    public void eventCardAmongPeopleOpensDetailsAndItsHeartSaves() throws Exception {
        AppRun.account("ev-card-ben@example.com", "Ben", "male", "female");
        String token = AppRun.signedIn("ev-card@example.com", "Ana", "female", "male").getString("token");
        // The activity is not switched to the events page: the people list is on the screen it
        // opens with.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        RecyclerView people = list(main, AllFriendListFragment.class);
        // The card needs both the events, held in the UserAccount singleton, and a first page of
        // people.
        AppRun.waitFor(() -> UserAccount.getInstance().getEvent("ev-jazz") != null && people.getAdapter().getItemCount() > 0);
        AppRun.settle(300);
        // If the first row is not the card, the filter screen is opened and answered with
        // RESULT_OK. Its return triggers a new load that places the card.
        if (people.getAdapter().getItemViewType(0) != 1) {
            // The first page came before the events: the next load places the card (back from the filter screen).
            main.findViewById(R.id.butFilter).performClick();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        }
        AppRun.waitFor(() -> people.getAdapter().getItemCount() > 1 && people.getAdapter().getItemViewType(0) == 1);

        // Called only for its layout pass, so that getChildAt(0) returns the card.
        names(people);
        View card = people.getChildAt(0);
        String name = ((TextView) card.findViewById(R.id.tvName)).getText().toString();
        card.performClick();
        EventActivity details = AppRun.follow(main, EventActivity.class);
        assertEquals(name, text(details, R.id.tvName));
        // The id of the event the card opened; the server must then hold exactly that id as liked.
        String id = details.getIntent().getStringExtra(EventActivity.EVENT_ID);

        card.findViewById(R.id.butSaveEvent).performClick();
        AppRun.waitFor(() -> savedIds(token).equals("[\"" + id + "\"]"));
    }

    /** The main screen on its events page (page 2 of the bottom bar). */
    private static MainActivity eventsPage() {
        // Cleared so that getNextStartedActivityForResult later returns the row click's intent and
        // not one started during setup.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        // The bottom bar's child with the Integer tag 2 opens the events page. The wait ends when
        // the events filter button shows.
        main.findViewById(R.id.bottomBar).findViewWithTag(2).performClick();
        AppRun.waitFor(() -> main.findViewById(R.id.butFilterEvents).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Calendar permission granted, with a device calendar (id 7) to write to. */
    private static ShadowContentResolver calendar() {
        // Both calendar permissions are granted at once, in the order of CALENDAR.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CALENDAR);
        ShadowContentResolver calendar = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Every query on Calendars.CONTENT_URI gets this cursor. It always has a first row, every
        // getLong returns 7, and close does nothing, so the same cursor works for repeated
        // queries.
        calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public long getLong(int column) { return 7; }
            @Override public void close() { }
        });
        return calendar;
    }


    /**
     * The class is compared with ==, so only a fragment of exactly that class matches, not a
     * subclass. The first match wins, and an AssertionError is thrown if none is attached.
     */
    private static View page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : ChatsTest.fragments(main)) {
            if (f.getClass() == type) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView list(MainActivity main, Class<? extends Fragment> type) {
        return page(main, type).findViewById(R.id.recyclerView);
    }

    /**
     * The tabs belong to the TabLayout of CalendarListFragment, which hosts the three event lists.
     */
    private static void tab(MainActivity main, int index) {
        ((TabLayout) page(main, CalendarListFragment.class).findViewById(R.id.tabLayout)).getTabAt(index).select();
    }

    /**
     * setText fires the field's text watchers just as typing would, which is how the list starts a
     * search.
     */
    private static void search(MainActivity main, Class<? extends Fragment> type, String text) {
        ((EditText) page(main, type).findViewById(R.id.eSearch)).setText(text);
    }

    /** The names on the list's rows, in order (the list is laid out tall enough to show them all). */
    private static List<String> names(RecyclerView list) {
        // An exact 480 by 20000 pixel layout makes the RecyclerView bind every row as a child, so
        // child index equals row position. A list taller than 20000 pixels would lose its last
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvName);
            // A row without tvName adds "" so that indexes stay aligned with the children.
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        List<String> names = names(list);
        if (!names.contains(name)) {
            throw new AssertionError(name + " not in " + names);
        }
        // indexOf returns the first row with that name.
        return list.getChildAt(names.indexOf(name));
    }

    private static View saveButton(EventActivity details) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the save_event string, ignoring
        // case. The first match is taken, and get(0) throws if no view shows that text.
        details.getWindow().getDecorView().findViewsWithText(found, details.getString(R.string.save_event), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String savedIds(String token) {
        try {
            // Only page 0 of the liked events is read. The ids keep the server's order, and
            // toString gives compact JSON such as ["ev-jazz"] for direct string comparison.
            JSONArray events = new JSONObject(AppRun.call("GET", "event/search?page=0&liked=true", token)).getJSONArray("events");
            JSONArray ids = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                ids.put(events.getJSONObject(i).getString("id"));
            }
            return ids.toString();
        } catch (Exception e) {
            // The checked exceptions are wrapped so that the method can be called inside waitFor
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
