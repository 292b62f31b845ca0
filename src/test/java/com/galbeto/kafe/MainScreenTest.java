/*
 * Robolectric tests of the main screen as a signed-in user reaches it from SplashActivity: the
 * four pages and their toolbars, the daily welcome screen, the rate-us prompt, the update dialog,
 * the push token upload and the location flow. Each test signs in through AppRun.signedIn, then
 * startMain builds the splash screen and follows it to MainActivity. Results are read from the
 * intents the screen queued (opened), from its ConfirmationDialog fragments (dialogTitles) or from
 * the Firebase database (read). State carries over between starts through shared preferences and
 * singletons such as UserAccount, UIComponentManager and LocationManager.ourInstance, so each test
 * sets that state before the start it checks.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.Helpers.LocationManager;
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Services.PushService;
import com.galbeto.kafe.Views.FirstLaunchActivity;
import com.galbeto.kafe.Views.RateUsActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void signedInStartShowsFourPagesWithTheirButtonsAndOptionsToolbar() throws Exception {
        // The two arguments after the name are the user's own gender and the gender sought.
        AppRun.signedIn("tabs@main.test", "Tabs", "male", "female");
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.content_layout);
        // The pager holds four pages and opens on page 0, where only the people filter button
        // shows.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertVisible(main, true, false);

        // tab(main, i) clicks the inner view of the i-th bottom bar entry; page 2 swaps the people
        // filter button for the events filter button.
        tab(main, 2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertVisible(main, false, true);

        // Options mode (a long press on a chat) swaps the toolbars until closed or the page is left.
        tab(main, 1).performClick();
        // Options mode is switched on straight through the singleton, as the long press would, so
        // no chat has to exist.
        UIComponentManager.getInstance().enableOptionsMode();
        assertEquals(View.VISIBLE, main.findViewById(R.id.optionsToolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        // The close button brings the normal toolbar back.
        main.findViewById(R.id.butCloseOptions).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        // Options mode is left on this time, so changing page alone must close it.
        UIComponentManager.getInstance().enableOptionsMode();
        tab(main, 3).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.optionsToolbar).getVisibility());
        // Page 3 shows neither filter button.
        assertVisible(main, false, false);
    }

    @Test
    public void firstStartOfTheDayShowsWelcomeScreenUntilPeopleLoad() throws Exception {
        AppRun.signedIn("daily@main.test", "Daily", "male", "female");
        // setup() runs the splash screen up to resume, so it has already started MainActivity when
        // this returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main screen is only created here, not resumed, so the welcome screen it opens can be
        // checked while people are still loading.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).create();
        FirstLaunchActivity welcome = AppRun.follow(main.get(), FirstLaunchActivity.class);
        // The welcome screen stays open while the main screen has not loaded.
        assertFalse(welcome.isFinishing());
        // Driving the main screen through the rest of its lifecycle lets the people load, which
        // closes the welcome screen.
        main.start().postCreate(null).resume().visible();
        AppRun.waitFor(welcome::isFinishing);

        // Once a day: the next start of the day opens no welcome screen, the next day's does.
        assertFalse(opened(startMain(), FirstLaunchActivity.class));
        // Moving lastSignTime back one day (86400000 ms) makes the next start count as the first
        // of a new day.
        UserAccount.getInstance().getSharedPreferences().edit().putLong("lastSignTime", System.currentTimeMillis() - 86400000L).commit();
        assertTrue(opened(startMain(), FirstLaunchActivity.class));
    }

    @Test
    public void rateUsOpensAfterEnoughLaunchesUntilClosedOnce() throws Exception {
        AppRun.signedIn("rate@main.test", "Rate", "male", "female");
        // The rater's own preferences are preset to five launches, the first four days ago; with
        // these values the first start opens no rate screen and the second does.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        assertFalse(opened(startMain(), RateUsActivity.class));
        assertTrue(opened(startMain(), RateUsActivity.class));
        // RateUsActivity is built on its own and closed with Back, as a user would dismiss it.
        ActivityController<RateUsActivity> rate = Robolectric.buildActivity(RateUsActivity.class).setup();
        rate.get().onBackPressed();
        // The rate screen is taken through its whole lifecycle before the next start is checked.
        rate.pause().stop().destroy();
        // Once the rate screen has been closed, a start no longer opens it.
        assertFalse(opened(startMain(), RateUsActivity.class));
    }

    @Test
    public void newerVersionInDatabaseShowsUpdateDialog() throws Exception {
        AppRun.signedIn("version@main.test", "Version", "male", "female");
        // The title is read from resources so it compares with what the dialog shows in the test's
        // locale.
        String update = RuntimeEnvironment.getApplication().getString(R.string.update_title);
        try {
            // A database version one above the build's own code brings up the update dialog; an
            // equal one does not.
            version(BuildConfig.VERSION_CODE + 1L);
            assertTrue(dialogTitles(startMain()).contains(update));
            version((long) BuildConfig.VERSION_CODE);
            assertFalse(dialogTitles(startMain()).contains(update));
        } finally {
            // The finally clears the node even when an assertion fails, so later starts do not see
            // a newer version.
            version(null);
        }
        // With no version stored at all, no update dialog shows either.
        assertFalse(dialogTitles(startMain()).contains(update));
    }

    @Test
    public void newPushTokenIsSentOnceOnNextStart() throws Exception {
        JSONObject me = AppRun.signedIn("push@main.test", "Push", "male", "female");
        String id = me.getString("id");
        // nanoTime makes the token differ from any token stored earlier, so the app treats it as
        // new.
        String token = "fcm-" + System.nanoTime();
        // The service gets the token as Firebase Messaging would hand it over.
        Robolectric.buildService(PushService.class).create().get().onNewToken(token);
        startMain();
        // The app stores the token under deviceToken once it is sent; the wait is on that.
        AppRun.waitFor(() -> token.equals(UserAccount.getInstance().getSharedPreferences().getString("deviceToken", "")));
        // The token also lands under the user's push_token node in the database.
        assertEquals(token, read("users/" + id + "/push_token"));
        // The server keeps it: a like from someone else is pushed to this token.
        String other = AppRun.account("push-liker@main.test", "Liker", "female", "male").getString("token");
        // A like from the second account should produce an outbox line starting "push to <id> "
        // that carries the token.
        AppRun.call("POST", "users/like", other, "id", id);
        assertTrue(AppRun.server().outbox().stream().anyMatch(l -> l.startsWith("push to " + id + " ") && l.contains(token)));

        // The same token is not sent again.
        FirebaseDatabase.getInstance().getReference().child("users/" + id).setValue(null);
        // With the database copy removed, a start with the same token writes nothing back, so the
        // node stays empty.
        startMain();
        assertNull(read("users/" + id + "/push_token"));
    }

    @Test
    public void locationAsksPermissionOrIsSentToServer() throws Exception {
        JSONObject me = AppRun.signedIn("where@main.test", "Where", "male", "female");
        String permission = RuntimeEnvironment.getApplication().getString(R.string.location_access);
        // This is the platform's location service shadow, not the app's LocationManager helper;
        // its GPS provider is switched off first.
        ShadowLocationManager gps = shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        startMain();
        // With GPS off, the start shows a plain dialog whose message text is checked.
        TextView gpsOff = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(gpsOff.getText().toString().startsWith("Your GPS seems to be disabled"));
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // With GPS on but no permission granted, a ConfirmationDialog asks for location access.
        assertTrue(dialogTitles(startMain()).contains(permission));

        // The LocationManager singleton outlives each test's screens, so a listener left by an
        // earlier screen is cleared before this start.
        if (LocationManager.ourInstance != null) {
            LocationManager.ourInstance.setLocationListener(null); // an earlier test's screen
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once fine location is granted, the permission dialog no longer shows.
        assertFalse(dialogTitles(startMain()).contains(permission));
        Location fix = new Location("fused");
        fix.setLatitude(10.5);
        fix.setLongitude(-20.25);
        // Google Play services can't answer here: give the app's location callback a fix as it would.
        Field callback = LocationManager.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(LocationManager.ourInstance)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // A nonzero lastLocUpdatedTime marks that the fix was sent to the server.
        AppRun.waitFor(() -> UserAccount.getInstance().getSharedPreferences().getLong("lastLocUpdatedTime", 0) > 0);

        String other = AppRun.account("where-near@main.test", "Near", "female", "male").getString("token");
        // The second account sits 0.009 degrees of latitude away at the same longitude, about
        // 0.009 × 111,200 m ≈ 1001 m.
        AppRun.call("POST", "user/location", other, "lat", "10.509", "lng", "-20.25");
        // A 5000 m search from there finds this user first, at 1001 m give or take 5.
        JSONArray found = new JSONObject(AppRun.call("GET", "users/search?page=0&maxDistance=5000", other)).getJSONArray("found");
        assertEquals(me.getString("id"), found.getJSONObject(0).getString("id"));
        assertEquals(1001, found.getJSONObject(0).getInt("distance"), 5);
    }

    /**
     * The splash screen decides where to go; AppRun.follow returns the MainActivity it starts.
     */
    private static MainActivity startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return AppRun.follow(splash, MainActivity.class);
    }

    /**
     * Each bottom bar entry is a group whose first child is the view that takes the click.
     */
    private static View tab(MainActivity main, int index) {
        ViewGroup bar = main.findViewById(R.id.bottomBarLayout);
        return ((ViewGroup) bar.getChildAt(index)).getChildAt(0);
    }

    /**
     * true expects VISIBLE and false GONE, for the people filter button and the events filter
     * button.
     */
    private static void assertVisible(MainActivity main, boolean filter, boolean eventFilter) {
        assertEquals(filter ? View.VISIBLE : View.GONE, main.findViewById(R.id.butFilter).getVisibility());
        assertEquals(eventFilter ? View.VISIBLE : View.GONE, main.findViewById(R.id.butFilterEvents).getVisibility());
    }

    /** Whether the screen has started an activity of this class (forgets all it started). */
    private static boolean opened(Activity activity, Class<?> cls) {
        boolean found = false;
        // Each getNextStartedActivity call takes one intent off the queue, so the loop empties it;
        // |= keeps going after a match, and intents with no component never match.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
        }
        return found;
    }

    private static List<String> dialogTitles(MainActivity main) {
        // The condition is already true, so the call returns after whatever settling waitFor does;
        // only then are the fragments listed.
        AppRun.waitFor(() -> true);
        List<String> titles = new ArrayList<>();
        // Only ConfirmationDialog fragments count, each by the text of its tvTitle.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmationDialog) {
                titles.add(((TextView) ((ConfirmationDialog) f).getDialog().findViewById(R.id.tvTitle)).getText().toString());
            }
        }
        return titles;
    }

    private static void version(Long code) {
        // Passing null removes the node.
        FirebaseDatabase.getInstance().getReference().child("version/android").setValue(code);
    }

    private static Object read(String path) {
        // One-element arrays let the anonymous listener hand its result back to this method.
        Object[] value = new Object[1];
        boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read also ends the wait, returning null as a missing path does.
                done[0] = true;
            }
        });
        AppRun.waitFor(() -> done[0]);
        return value[0];
    }
}
