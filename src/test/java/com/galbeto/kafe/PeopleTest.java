/*
 * Robolectric tests that drive these screens against AppRun's server with accounts made for each
 * test. viewer signs the viewer in and stores a name filter, person makes the women, then a test
 * opens MainActivity through the splash screen or a UserProfileActivity by id and waits with
 * AppRun.waitFor for server answers to show. Checks read both sides: the screen (RecyclerView
 * cards, tab grids, ConfirmationDialog titles, started intents) and the server (GET calls,
 * Firebase database reads, and the server's reports field read by reflection). Blocks synchronized
 * on AppRun.server() hold that object's lock while they pull, so any reply that needs the lock
 * waits until the block ends.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.CustomView.BlockReportDialog;
import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.Services.PushService;
import com.galbeto.kafe.Views.ChatActivity;
import com.galbeto.kafe.Views.FilterActivity;
import com.galbeto.kafe.Views.Fragments.FriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.AllFriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.NearbyFriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.NewOnlineFriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.OnlineFriendListFragment;
import com.galbeto.kafe.Views.FullPhotoActivity;
import com.galbeto.kafe.Views.PaymentActivity;
import com.galbeto.kafe.Views.TutorialLikeActivity;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import server.StandInServer;

/**
 * Other people: the four lists of the main screen, the filter, likes, a profile, chat, block and
 * report. Each test sees only the women it makes, through the name filter stored for its viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Test
    public void allPeopleLoadPageByPageReloadOnPullAndSignOutOn401() throws Exception {
        // The filter name "Pgall" matches every person made below.
        String viewer = viewer("pgall", "Pgall");
        List<String> people = new ArrayList<>();
        // 21 people is one more than a page, so the first load shows 20 and a bottom pull adds
        // one.
        for (int i = 0; i < 21; i++) {
            people.add(person("Pgall" + i));
        }
        // Pgall20, made last, gets a photo and heads the first page.
        AppRun.photo(people.get(20));
        MainActivity main = startMain();
        AllFriendListFragment all = fragment(main, AllFriendListFragment.class);
        RecyclerView list = all.getView().findViewById(R.id.recyclerView);
        // users counts only people cards, so other rows in the adapter do not count.
        AppRun.waitFor(() -> users(list) == 20);
        assertEquals("Pgall20", shown(list).get(0));

        // A newly made profile's photo comes blurred, and the profile is behind the pay gate.
        View card = card(list, "Pgall20");
        // The wait lets the card's image load before the tap.
        AppRun.waitFor(() -> ((ImageView) card.findViewById(R.id.friendAvatar)).getDrawable() != null);
        card.performClick();
        // The viewer has not paid, so a card opens the payment screen instead of the profile.
        assertEquals(PaymentActivity.class.getName(), started(main).getComponent().getClassName());

        // A bottom pull asks for the next page, which holds the 21st person.
        pull(all, SwipyRefreshLayoutDirection.BOTTOM);
        AppRun.waitFor(() -> users(list) == 21);
        AppRun.call("GET", "user", people.get(0)); // seen last: first in the list now
        // The lock is held across the pull and the scroll, so the new page can be answered only
        // after the scroll.
        synchronized (AppRun.server()) {
            pull(all, SwipyRefreshLayoutDirection.TOP);
            // The list is scrolled while the new page is on its way.
            list.scrollBy(0, 2000);
        }
        // A top pull loads page 0 again and replaces the list rather than adding to it.
        AppRun.waitFor(() -> users(list) == 20);
        assertEquals(Arrays.asList("Pgall0", "Pgall20"), shown(list).subList(0, 2));

        // Logging out on the server ends the viewer's session, so the next pull is answered 401.
        AppRun.call("POST", "user/logout", viewer);
        pull(all, SwipyRefreshLayoutDirection.TOP);
        // The main screen then finishes and sends the user back to the splash screen.
        AppRun.waitFor(main::isFinishing);
        assertEquals(SplashActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void onlineNewAndNearbyTabsLoadWhenFirstOpened() throws Exception {
        String viewer = viewer("pgtab", "Pgtab");
        // One woman is placed near; the other is placed elsewhere and set offline but still
        // searchable.
        AppRun.call("POST", "user/location", person("PgtabNear"), "lat", "41.33", "lng", "19.82");
        String far = person("PgtabFar");
        AppRun.call("POST", "user/location", far, "lat", "48.85", "lng", "2.35");
        AppRun.call("POST", "user/settings", far, "online", "false", "searchable", "true");
        MainActivity main = startMain();

        tab(main, 1);
        // The Online tab lists only the woman who is online.
        AppRun.waitFor(() -> names(grid(main, OnlineFriendListFragment.class)).equals(Arrays.asList("PgtabNear")));
        tab(main, 2);
        GridView fresh = grid(main, NewOnlineFriendListFragment.class);
        // The New tab lists both, whatever their online state.
        AppRun.waitFor(() -> names(fresh).equals(Arrays.asList("PgtabFar", "PgtabNear")));
        // A grid item is built from the adapter and clicked; unpaid, it opens the payment screen.
        fresh.getAdapter().getView(0, null, fresh).performClick();
        assertEquals(PaymentActivity.class.getName(), started(main).getComponent().getClassName());

        // Nobody is near a viewer without a location; once it is sent, a pull shows who is.
        tab(main, 3);
        // Tab 3 carries the nearby label.
        assertEquals(main.getString(R.string.nearby), ((TabLayout) fragment(main, FriendListFragment.class).getView().findViewById(R.id.tabLayout)).getTabAt(3).getText());
        NearbyFriendListFragment nearby = fragment(main, NearbyFriendListFragment.class);
        View none = nearby.getView().findViewById(R.id.tvNoData);
        // The viewer has no location yet, so the nearby tab shows its no-data view.
        AppRun.waitFor(() -> none.getVisibility() == View.VISIBLE);
        // The viewer now stands about 300 m from PgtabNear: 0.0025 degrees of latitude (≈ 278 m)
        // and 0.0013 of longitude (≈ 109 m at this latitude).
        AppRun.call("POST", "user/location", viewer, "lat", "41.3275", "lng", "19.8187");
        // A second pull before the first one's answer: only the last answer is shown.
        synchronized (AppRun.server()) {
            pull(nearby, SwipyRefreshLayoutDirection.TOP);
            pull(nearby, SwipyRefreshLayoutDirection.TOP);
        }
        AppRun.waitFor(() -> names(grid(main, NearbyFriendListFragment.class)).equals(Arrays.asList("PgtabNear")));
        // A further 500 ms lets any later answer arrive; the list must stay the same.
        AppRun.settle(500);
        assertEquals(Arrays.asList("PgtabNear"), names(grid(main, NearbyFriendListFragment.class)));
        // With someone found, the no-data view hides.
        assertEquals(View.GONE, none.getVisibility());

        // Made again (a rotation), the tabs still load when opened.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.waitFor(() -> true);
        turned.recreate();
        tab(turned.get(), 1);
        AppRun.waitFor(() -> names(grid(turned.get(), OnlineFriendListFragment.class)).equals(Arrays.asList("PgtabNear")));
    }

    @Test
    public void filterSavedOnItsScreenReloadsTheListsOrSaysNothingFound() throws Exception {
        // The viewer's filter name matches every woman made here.
        viewer("pgflt", "Pgflt");
        // One woman gets brown hair and the other black.
        AppRun.call("POST", "user", person("PgfltBrown"), "hairColor", "brown");
        AppRun.call("POST", "user", person("PgfltBlack"), "hairColor", "black");
        // Parsing the hair list gives the filter screen its labels, such as "Brown".
        JSONParser.parseBaseData(AppRun.call("GET", "appConfig?lang=en", null), "hairColors");
        MainActivity main = startMain();
        RecyclerView list = fragment(main, AllFriendListFragment.class).getView().findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> users(list) == 2);

        FilterActivity filter = openFilter(main);
        // The name field opens filled from the filter stored by viewer.
        assertEquals("Pgflt", ((EditText) filter.findViewById(R.id.eName)).getText().toString());
        // The checkbox sits in the same row as its label, so it is found through the label's
        // parent.
        View brown = find(filter.findViewById(R.id.filterHair), v -> v instanceof TextView && "Brown".contentEquals(((TextView) v).getText()));
        CheckBox box = ((View) brown.getParent()).findViewById(R.id.checkBox);
        // The checkbox lists are for paid users: unpaid, a tick is undone and the payment screen opens.
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(PaymentActivity.class.getName(), shadowOf(filter).getNextStartedActivity().getComponent().getClassName());
        // Marking only the local user paid is enough for the next tick to stay.
        UserAccount.getInstance().getCurrentUser().setPaid(true);
        box.performClick();
        // Saving reloads the list with only the brown-haired woman.
        saveFilter(main, filter);
        AppRun.waitFor(() -> users(list) == 1 && shown(list).get(0).equals("PgfltBrown"));
        // The stored query carries every filter field, with the age and height bounds as the
        // filter screen left them.
        assertEquals("&gender=female&startAge=18&endAge=100&name=Pgflt&hairColor[]=brown&startHeight=0&endHeight=250",
                UserAccount.getInstance().getSearchQuery());

        // A name no one has yields an empty list and a not-found dialog.
        filter = openFilter(main);
        ((EditText) filter.findViewById(R.id.eName)).setText("PgfltNobody");
        saveFilter(main, filter);
        AppRun.waitFor(() -> titles(main).contains(main.getString(R.string.not_found)));
        assertEquals(0, users(list));

        // Typed text with a space and an '&' is searched whole.
        AppRun.call("POST", "user", person("PgfltAnd"), "homeTown", "Vlore & Fier", "hairColor", "brown");
        // Both towns start with "Vlore"; were the typed text cut at the space or the '&', this
        // woman would match too.
        AppRun.call("POST", "user", person("PgfltQender"), "homeTown", "Vlore Qender", "hairColor", "brown");
        filter = openFilter(main);
        ((EditText) filter.findViewById(R.id.eName)).setText("Pgflt");
        ((EditText) filter.findViewById(R.id.eHomeTown)).setText("Vlore & Fier");
        saveFilter(main, filter);
        AppRun.waitFor(() -> users(list) == 1 && shown(list).get(0).equals("PgfltAnd"));
    }

    @Test
    public void likeFromTheListsTogglesOnTheServerAndChatOpens() throws Exception {
        viewer("pglike", "Pglike");
        // me is the viewer's id; her is the woman's token.
        String me = UserAccount.getInstance().getId(), her = person("PglikeHer");
        // The viewer pays on the server and in the app before the main screen starts.
        pay();
        MainActivity main = startMain();
        RecyclerView list = fragment(main, AllFriendListFragment.class).getView().findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> users(list) == 1);
        // The like is checked on the server through her likedYou list, which must gain the
        // viewer's id.
        card(list, "PglikeHer").findViewById(R.id.butLike).performClick();
        AppRun.waitFor(() -> call("GET", "users/likedYou", her).contains(me));
        // Chat opens ChatActivity on her id, passed as OPPONENT_ID.
        card(list, "PglikeHer").findViewById(R.id.butChat).performClick();
        Intent chat = started(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(her), chat.getStringExtra("OPPONENT_ID"));

        // The Online tab's grid sends the same toggle: a second like takes it back.
        tab(main, 1);
        GridView online = grid(main, OnlineFriendListFragment.class);
        AppRun.waitFor(() -> names(online).size() == 1);
        // A second like from the grid takes the first one back.
        online.getAdapter().getView(0, null, online).findViewById(R.id.butLike).performClick();
        AppRun.waitFor(() -> !call("GET", "users/likedYou", her).contains(me));
    }

    @Test
    public void profileIsFetchedMarkedViewedAndItsPhotosOpenFullScreen() throws Exception {
        viewer("pgview", "Pgview");
        String her = person("Pgview");
        // Two photos make the profile's pager hold two pages.
        AppRun.photo(her);
        AppRun.photo(her);
        // These coordinates must show as "Tirana, Albania" on the profile.
        AppRun.call("POST", "user/location", her, "lat", "41.3275", "lng", "19.8187");
        AppRun.call("POST", "user", her, "aboutMe", "Coffee");
        UserProfileActivity profile = open(her);
        // The name line is the name, a comma and more.
        assertTrue(text(profile, R.id.tvName).startsWith("Pgview, "));
        assertEquals("Tirana, Albania", text(profile, R.id.tvLocation));
        assertEquals(profile.getString(R.string.online), text(profile, R.id.tvOnlineTime));
        assertEquals("Coffee", text(profile, R.id.tvAbout));
        // With no Instagram data, its row hides.
        assertEquals(View.GONE, profile.findViewById(R.id.layoutInstagram).getVisibility());
        // Opening the profile records the viewer as her visitor on the server.
        AppRun.waitFor(() -> call("GET", "users/visitors", her).contains(UserAccount.getInstance().getId()));

        ViewPager photos = profile.findViewById(R.id.viewPager);
        assertEquals(2, photos.getAdapter().getCount());
        // With more than one photo, the page indicator shows.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.circleIndicator).getVisibility());
        photos.setCurrentItem(1);
        // A frame lets the pager lay out page 1 before it is searched.
        frame();
        // Each page view is tagged with its index; tapping page 1 opens the full-screen viewer.
        find(photos, v -> Integer.valueOf(1).equals(v.getTag())).performClick();
        Intent full = started(profile);
        assertEquals(FullPhotoActivity.class.getName(), full.getComponent().getClassName());
        // Built from that intent, the full-screen pager holds both photos and opens on the tapped
        // one.
        ViewPager pager = Robolectric.buildActivity(FullPhotoActivity.class, full).setup().get().findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void likeOnAProfileTogglesAndDislikeShowsTheNextPerson() throws Exception {
        viewer("pgnext", "Pgnext");
        String me = UserAccount.getInstance().getId(), her = person("PgnextO");
        person("PgnextN");
        UserProfileActivity profile = open(her);
        // Each tap toggles, like, take back, like again, each checked on the server.
        profile.findViewById(R.id.fabLike).performClick();
        AppRun.waitFor(() -> call("GET", "users/likedYou", her).contains(me));
        profile.findViewById(R.id.fabLike).performClick();
        AppRun.waitFor(() -> !call("GET", "users/likedYou", her).contains(me));
        profile.findViewById(R.id.fabLike).performClick();
        AppRun.waitFor(() -> call("GET", "users/likedYou", her).contains(me));

        // Nobody unseen is stored here: the server picks someone not liked yet.
        profile.findViewById(R.id.fabDislike).performClick();
        // Dislike loads another profile; with her liked, the next one shown is PgnextN.
        AppRun.waitFor(() -> text(profile, R.id.tvName).startsWith("PgnextN,"));
    }

    @Test
    public void chatFromAProfileOpensOrShowsTheLikeTutorialWhereChatIsHidden() throws Exception {
        viewer("pgchat", "Pgchat");
        String her = person("Pgchat");
        UserProfileActivity profile = open(her);
        // The chat button is found by its content description; here it opens ChatActivity on her
        // id.
        tap(profile, R.string.profile_start_chat);
        Intent chat = started(profile);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id(her), chat.getStringExtra("OPPONENT_ID"));

        // Her like reaches an unpaid viewer as a push: the profile it opens hides chat.
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app")
                .addData("type", "like").addData("sender_id", id(her)).addData("body", "Pgchat likes you").build());
        // The loop keeps the saved intent of the last notification that has one.
        Intent push = null;
        for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            push = n.contentIntent != null ? shadowOf(n.contentIntent).getSavedIntent() : push;
        }
        // The profile opened from the push fetches her by id.
        UserProfileActivity hidden = Robolectric.buildActivity(UserProfileActivity.class, push).setup().get();
        AppRun.waitFor(() -> text(hidden, R.id.tvName).startsWith("Pgchat,"));
        // Opened this way, the profile hides the like button.
        assertEquals(View.GONE, hidden.findViewById(R.id.fabLike).getVisibility());
        // Chat there opens the like tutorial instead.
        tap(hidden, R.string.profile_start_chat);
        assertEquals(TutorialLikeActivity.class.getName(), started(hidden).getComponent().getClassName());
    }

    @Test
    public void blockRemovesTheRoomAndHidesFromSearchUnblockUndoesAndReportSendsTheText() throws Exception {
        String token = viewer("pgblock", "Pgblock"), her = person("Pgblock");
        // The room key is the viewer's id, a slash and her id.
        String me = UserAccount.getInstance().getId(), id = id(her), room = me + "/" + id;
        // A room state is seeded so the block can be seen to remove it.
        FirebaseDatabase.getInstance().getReference().child("users_room_state/" + room).setValue(Map.of("sender_id", id, "last_message", "hi", "unread", "0", "date", 1L));
        UserProfileActivity profile = open(her);
        // Block asks for confirmation; accepting it blocks.
        menu(profile).getDialog().findViewById(R.id.butBlock).performClick();
        fragment(profile, ConfirmationDialog.class).getDialog().findViewById(R.id.butAccept).performClick();
        // The profile then finishes and opens the main screen.
        AppRun.waitFor(profile::isFinishing);
        assertEquals(MainActivity.class.getName(), started(profile).getComponent().getClassName());
        // blockedRooms marks the room true, the room state is gone, and a search by her name no
        // longer finds her.
        assertEquals(true, read("blockedRooms/" + room));
        assertNull(read("users_room_state/" + room));
        assertFalse(call("GET", "users/search?page=0&name=Pgblock", token).contains(id));

        UserProfileActivity again = open(her);
        BlockReportDialog menu = menu(again);
        // For a blocked user the menu offers unblock.
        assertEquals(again.getString(R.string.unblock), ((TextView) menu.getDialog().findViewById(R.id.tvBlock)).getText().toString());
        // Unblocking goes through without a confirmation dialog.
        menu.getDialog().findViewById(R.id.butBlock).performClick();
        AppRun.waitFor(() -> read("blockedRooms/" + room) == null);
        assertTrue(call("GET", "users/search?page=0&name=Pgblock", token).contains(id));

        // Report: the first tap shows the text box; empty text sends nothing.
        menu = menu(again);
        EditText text = menu.getDialog().findViewById(R.id.eReport);
        // The first tap only shows the text box.
        menu.getDialog().findViewById(R.id.butReport).performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        // This tap finds the box empty and sends nothing; the next one, with text, sends.
        menu.getDialog().findViewById(R.id.butReport).performClick();
        text.setText("Fake photos");
        menu.getDialog().findViewById(R.id.butReport).performClick();
        // The confirmation title is her name followed by the sent header.
        AppRun.waitFor(() -> titles(again).contains("Pgblock " + again.getString(R.string.name_report_sent_header)));
        // The server's reports field is read by reflection; each entry maps to, from and message.
        Field reports = StandInServer.class.getDeclaredField("reports");
        reports.setAccessible(true);
        // Exactly one report from the viewer to her, so the empty tap sent none.
        assertEquals(Arrays.asList("Fake photos"), ((List<Map<String, Object>>) reports.get(AppRun.server())).stream()
                .filter(r -> id.equals(r.get("to")) && me.equals(r.get("from"))).map(r -> r.get("message")).collect(Collectors.toList()));

        // A report the server refuses, the session having ended, brings no confirmation.
        fragment(again, ConfirmationDialog.class).dismiss();
        // An access token the server does not know makes the next request fail as an ended
        // session.
        UserAccount.getInstance().setAccessToken("ended");
        // A fresh menu needs its own first tap to show the text box.
        BlockReportDialog refused = menu(again);
        refused.getDialog().findViewById(R.id.butReport).performClick();
        ((EditText) refused.getDialog().findViewById(R.id.eReport)).setText("Spam");
        refused.getDialog().findViewById(R.id.butReport).performClick();
        AppRun.loaded(again);
        assertEquals(0, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ConfirmationDialog).count());
        // The real token is put back for anything that runs after this.
        UserAccount.getInstance().setAccessToken(token);
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the viewer in (a man seeking women) with a stored filter for names starting so; returns the token. */
    private static String viewer(String name, String names) throws Exception {
        String token = AppRun.signedIn(name + "@people.test", "Viewer", "male", "female").getString("token");
        // The filter comes from UserAccount and is saved there, so the lists of every screen
        // started later use this name.
        FilterQuery filter = UserAccount.getInstance().getFilterQuery();
        filter.setName(names);
        filter.saveQuery();
        return token;
    }

    /** A woman seeking men with this name; returns her token. */
    private static String person(String name) throws Exception {
        // The e-mail is made from the name in lower case, so each name gives one account.
        return AppRun.account(name.toLowerCase() + "@her.people.test", name, "female", "male").getString("token");
    }

    private static String id(String token) throws Exception {
        // The id is read from her own profile, fetched with her token.
        return new JSONObject(call("GET", "user", token)).getString("id");
    }

    /** The signed-in viewer pays on the server and the app reads its own profile again. */
    private static void pay() throws Exception {
        String token = UserAccount.getInstance().getAccessToken();
        // The subscription expires one day ahead (86400000 ms); reading the profile again makes
        // the app see the viewer as paid.
        AppRun.call("POST", "user/pay/android", token, "payToken", "t", "subscriptionId", "1month", "expiriesAt", String.valueOf(System.currentTimeMillis() + 86400000L));
        JSONParser.parseUserModel(AppRun.call("GET", "user", token));
    }

    private static MainActivity startMain() {
        return AppRun.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    /** Her profile, opened by id as the lists and pushes do (not stored yet: fetched). */
    private static UserProfileActivity open(String token) throws Exception {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra(UserProfileActivity.USER_ID, id(token))).setup().get();
        // The wait ends once the name field is filled from the fetched profile.
        AppRun.waitFor(() -> !text(profile, R.id.tvName).isEmpty());
        return profile;
    }

    /** The activity that the screen started last (forgets all it started). */
    private static Intent started(Activity activity) {
        Intent last = shadowOf(activity).getNextStartedActivity();
        // The rest of the queue is emptied, so a later call sees only what starts afterwards.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return last;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        AppRun.waitFor(() -> true);
        return ChatsTest.fragment(activity, cls);
    }

    private static List<String> titles(FragmentActivity activity) {
        // Only ConfirmationDialogs that have a dialog are read, each by its tvTitle text.
        return ChatsTest.fragments(activity).stream().filter(f -> f instanceof ConfirmationDialog && ((ConfirmationDialog) f).getDialog() != null)
                .map(f -> ((TextView) ((ConfirmationDialog) f).getDialog().findViewById(R.id.tvTitle)).getText().toString()).collect(Collectors.toList());
    }

    private static View find(View view, Predicate<View> match) {
        // Depth-first, the view before its children; the first match is returned, or null.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the button described so (for screen readers). */
    private static void tap(Activity activity, int description) {
        // String.valueOf keeps views with no description from failing the comparison.
        find(activity.getWindow().getDecorView(), v -> activity.getString(description).contentEquals(String.valueOf(v.getContentDescription()))).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Selecting the TabLayout tab of the lists fragment switches which list shows.
     */
    private static void tab(MainActivity main, int index) {
        ((TabLayout) fragment(main, FriendListFragment.class).getView().findViewById(R.id.tabLayout)).getTabAt(index).select();
    }

    /** A pull on the list's SwipyRefreshLayout: the library calls the fragment's listener so. */
    private static void pull(Fragment list, SwipyRefreshLayoutDirection direction) throws Exception {
        // The listener is a private field, read by reflection and called with the direction as the
        // library would on a drag.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(list.getView().findViewById(R.id.swipyrefreshlayout))).onRefresh(direction);
    }

    private static int users(RecyclerView list) {
        // Items of view type 0 are people cards; the rest are skipped.
        return (int) IntStream.range(0, list.getAdapter().getItemCount()).filter(i -> list.getAdapter().getItemViewType(i) == 0).count();
    }

    /** The people cards the grid shows when scrolled to this position, top to bottom. */
    private static List<View> cards(RecyclerView list, int from) {
        // Scrolling and letting a frame pass lays out the children around that position; only
        // children with an avatar are people cards.
        list.scrollToPosition(from);
        frame();
        return IntStream.range(0, list.getChildCount()).mapToObj(list::getChildAt).filter(v -> v.findViewById(R.id.friendAvatar) != null).collect(Collectors.toList());
    }

    private static String name(View card) {
        // The card text is the name, a comma and more; only the part before the first comma is
        // kept.
        return ((TextView) card.findViewById(R.id.tvName)).getText().toString().split(",")[0];
    }

    /** The names the grid shows from its first people card on. */
    private static List<String> shown(RecyclerView list) {
        // The first people card's position is found, then the cards laid out from there give the
        // names.
        int first = IntStream.range(0, list.getAdapter().getItemCount()).filter(i -> list.getAdapter().getItemViewType(i) == 0).findFirst().getAsInt();
        return cards(list, first).stream().map(PeopleTest::name).collect(Collectors.toList());
    }

    private static View card(RecyclerView list, String name) {
        // Each position is scrolled to in turn and its laid-out cards collected; the first card
        // with this name is returned, or null.
        return IntStream.range(0, list.getAdapter().getItemCount()).mapToObj(p -> cards(list, p)).flatMap(List::stream)
                .filter(card -> name(card).equals(name)).findFirst().orElse(null);
    }

    private static GridView grid(MainActivity main, Class<? extends Fragment> tab) {
        // Each tab fragment's grid has the same id.
        return fragment(main, tab).getView().findViewById(R.id.friendListView);
    }

    /** The names in a tab's grid. */
    private static List<String> names(GridView grid) {
        // Adapter items are User models; names come from them, not from the views.
        return IntStream.range(0, grid.getAdapter().getCount()).mapToObj(i -> ((User) grid.getAdapter().getItem(i)).getName()).collect(Collectors.toList());
    }

    private static FilterActivity openFilter(MainActivity main) {
        // The filter button starts FilterActivity for a result; the screen is built from that
        // intent.
        main.findViewById(R.id.butFilter).performClick();
        return Robolectric.buildActivity(FilterActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps Save and hands the result back to the main screen as the system would. */
    private static void saveFilter(MainActivity main, FilterActivity filter) {
        find(filter.getWindow().getDecorView(), v -> v instanceof TextView && filter.getString(R.string.profile_save).contentEquals(((TextView) v).getText())).performClick();
        // Save must finish the filter screen.
        assertTrue(filter.isFinishing());
        // The intent names FilterActivity so receiveResult matches it to the request made when the
        // filter opened; the result code is whatever the filter set.
        shadowOf(main).receiveResult(new Intent(main, FilterActivity.class), shadowOf(filter).getResultCode(), null);
    }

    private static BlockReportDialog menu(UserProfileActivity profile) {
        // The block and report button is found by its content description.
        tap(profile, R.string.profile_block_report);
        return fragment(profile, BlockReportDialog.class);
    }

    private static String call(String method, String path, String token) {
        // Checked exceptions are wrapped so the call can sit inside waitFor conditions.
        try {
            return AppRun.call(method, path, token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(String path) {
        // Slot 0 holds the value and slot 1 whether the read has ended; one array lets the
        // anonymous listener report both.
        Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read ends the wait too, returning null as for a missing path.
                value[1] = true;
            }
        });
        AppRun.waitFor(() -> (Boolean) value[1]);
        return value[0];
    }

    /** Lets a frame's time pass: the screens lay out. */
    private static void frame() {
        // idleFor moves the main looper's clock 100 ms ahead and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
