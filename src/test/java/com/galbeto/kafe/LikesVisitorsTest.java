/*
 * Robolectric tests for the Likes and Visitors tabs of the Chats page and for the blocked-users
 * screen reached from Settings. The server state is set up first, through accounts made by AppRun
 * and calls made as a given user; call takes the user's JSONObject and sends its token. The
 * screens are then opened, and their rows are compared with what the server returns for the same
 * user. Around each test the default time zone is switched to Asia/Tokyo and put back afterwards,
 * so that shown times must be converted from UTC. The person, call and show helpers are
 * package-visible so that other tests can use them.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Views.BlockUsersActivity;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.LikesFragment;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.VisitorsFragment;
import com.galbeto.kafe.Views.Fragments.ChatsListFragment;
import com.galbeto.kafe.Views.SettingsActivity;
import com.galbeto.kafe.Views.TutorialLikeActivity;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LikesVisitorsTest {

    private final TimeZone zone = TimeZone.getDefault();

    /** The device is east of UTC, so the server's UTC times must be shown converted. */
    @Before
    public void tokyoTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void likesTabShowsMyMutualAndReceivedLikes() throws Exception {
        JSONObject me = AppRun.signedIn("likes-me@example.com", "Ana", "female", "male");
        JSONObject liked = person("likes-liked@example.com", "Liked"), liker = person("likes-liker@example.com", "Liker"),
                mutual = person("likes-mutual@example.com", "Mutual");
        for (JSONObject[] like : new JSONObject[][]{{me, liked}, {liker, me}, {me, mutual}, {mutual, me}}) {
            call("POST", "users/like", like[0], "id", like[1].getString("id"));
        }
        MainActivity main = ChatsTest.chatsPage();
        tab(main, 1);
        View likes = ChatsTest.fragment(main, LikesFragment.class).getView();
        RecyclerView list = likes.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Mutual, 31", "Liked, 31"), Arrays.asList(ChatsTest.text(list.getChildAt(0), R.id.tvName), ChatsTest.text(list.getChildAt(1), R.id.tvName)));
        // The first yourLikes entry's likeDate, converted to local time, must equal the first
        // row's date. This also requires the server and the list to use the same order.
        assertEquals(local(new JSONArray(call("GET", "users/yourLikes", me)).getJSONObject(0).getString("likeDate")), ChatsTest.text(list.getChildAt(0), R.id.tvDate));
        list.getChildAt(1).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(liked.getString("id"), profile.getStringExtra("ID"));

        // Each list is picked from the menu behind fabType.
        show(likes, R.id.butMutualLikes);
        AppRun.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Mutual, 31", ChatsTest.text(list.getChildAt(0), R.id.tvName));
        show(likes, R.id.butRequestLikes);
        AppRun.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Liker, 31", ChatsTest.text(list.getChildAt(1), R.id.tvName));
        // An unpaid user is shown how to see who liked them.
        list.getChildAt(1).performClick();
        assertEquals(TutorialLikeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A like or mutual push opens this tab with its list, on the Chats page without the people filter.
        for (String type : new String[]{"like", "mutual"}) {
            MainActivity pushed = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra(MainActivity.NOTIFICATION_TYPE, type)).setup().get();
            RecyclerView opened = ChatsTest.fragment(pushed, LikesFragment.class).getView().findViewById(R.id.recyclerView);
            AppRun.waitFor(() -> opened.getChildCount() == 2);
            ViewPager inner = ChatsTest.fragment(pushed, ChatsListFragment.class).getView().findViewById(R.id.viewPagerChat);
            assertEquals(Arrays.asList(1, 1, View.GONE), Arrays.asList(((ViewPager) pushed.findViewById(R.id.content_layout)).getCurrentItem(),
                    inner.getCurrentItem(), pushed.findViewById(R.id.butFilter).getVisibility()));
        }
    }

    @Test
    public void visitorsTabShowsWhoVisitedMeAndWhomIVisited() throws Exception {
        JSONObject me = AppRun.signedIn("visits-me@example.com", "Ana", "female", "male");
        JSONObject visited = person("visits-visited@example.com", "Visited"), visitor = person("visits-visitor@example.com", "Visitor");
        // Opening a profile records the visit.
        String id = visited.getString("id");
        // Only building UserProfileActivity with the ID extra causes the visit; the wait polls the
        // server until it records it.
        Robolectric.buildActivity(UserProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("ID", id)).setup();
        AppRun.waitFor(() -> call("GET", "users/visited", me).contains(id));
        // The visit by Visitor is posted straight to the server as that user.
        AppRun.call("POST", "users/view", visitor.getString("token"), "id", me.getString("id"));
        MainActivity main = ChatsTest.chatsPage();
        // Tab index 2 of the Chats page is Visitors.
        tab(main, 2);
        View visitors = ChatsTest.fragment(main, VisitorsFragment.class).getView();
        RecyclerView list = visitors.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Visitor, 31", ChatsTest.text(list.getChildAt(0), R.id.tvName));
        assertEquals(local(new JSONArray(call("GET", "users/visitors", me)).getJSONObject(0).getString("viewDate")), ChatsTest.text(list.getChildAt(0), R.id.tvDate));
        show(visitors, R.id.butMyVisits);
        AppRun.waitFor(() -> list.getChildCount() == 1 && "Visited, 31".equals(ChatsTest.text(list.getChildAt(0), R.id.tvName)));
    }

    @Test
    public void blockedUsersFromSettingsAreUnblockedBySelection() throws Exception {
        JSONObject me = AppRun.signedIn("blocks-me@example.com", "Ana", "female", "male");
        // More than the screen shows, so that select all must reach rows not drawn yet.
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < 9; i++) {
            JSONObject other = person("blocks-" + i + "@example.com", "Ada" + i);
            ids.put("Ada" + i, other.getString("id"));
            // As the block dialog does.
            call("POST", "users/block", me, "id", other.getString("id"));
            ChatsTest.db().child("blockedRooms/" + me.getString("id") + "/" + other.getString("id")).setValue(true);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.showBlockedUsersClick(null);
        BlockUsersActivity blocked = AppRun.follow(settings, BlockUsersActivity.class);
        ListView list = blocked.findViewById(R.id.listView);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9 && list.getChildCount() > 0);
        // Fewer children than rows in the adapter, so select all has to reach rows that are not
        // drawn yet.
        assertTrue(list.getChildCount() < 9);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.blockCheckBox)).setChecked(true);
        // The row's name text is used as the key into ids, so the rows here show the bare name
        // given to person.
        String unblocked = ids.get(ChatsTest.text(list.getChildAt(0), R.id.tvName));
        blocked.unblockUsersClick(null);
        assertEquals("Unblocked", ShadowToast.getTextOfLatestToast());
        AppRun.waitFor(() -> list.getAdapter().getCount() == 8);
        assertTrue(!call("GET", "users/blocked", me).contains(unblocked));
        // Unblocking must also remove this pair's mark under blockedRooms.
        assertEquals(null, ChatsTest.read("blockedRooms/" + me.getString("id") + "/" + unblocked));

        ((CheckBox) blocked.findViewById(R.id.chbSelectAll)).setChecked(true);
        AppRun.waitFor(() -> list.getChildCount() > 0 && ((CheckBox) list.getChildAt(0).findViewById(R.id.blockCheckBox)).isChecked());
        // A row unticked after select all stays unticked when drawn again, and its user blocked.
        String kept = ids.get(ChatsTest.text(list.getChildAt(0), R.id.tvName));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.blockCheckBox)).setChecked(false);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppRun.waitFor(() -> !list.isLayoutRequested());
        blocked.unblockUsersClick(null);
        // Only the unticked user, kept, stays blocked.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertTrue(call("GET", "users/blocked", me).contains(kept));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.blockCheckBox)).setChecked(true);
        blocked.unblockUsersClick(null);
        AppRun.waitFor(() -> blocked.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        // With no blocked users left, the unblock button is hidden and my whole blockedRooms entry
        // is gone.
        assertEquals(Arrays.asList(View.GONE, null), Arrays.asList(blocked.findViewById(R.id.butUnblock).getVisibility(), ChatsTest.read("blockedRooms/" + me.getString("id"))));
        String left = call("GET", "users/blocked", me);
        assertTrue(ids.values().stream().noneMatch(left::contains));
    }

    /** A server time as the lists show it, in the device's time zone. */
    private static String local(String serverTime) {
        // Instant.parse needs an ISO-8601 instant. SimpleDateFormat uses the default zone, UTC+9
        // here, so a server time of 15:00Z is shown as 00:00 of the next day.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date.from(Instant.parse(serverTime)));
    }

    static JSONObject person(String email, String name) throws Exception {
        // Male seeking female, the opposite of the signed-in Ana, who is female seeking male.
        return AppRun.account(email, name, "male", "female");
    }

    static String call(String method, String path, JSONObject as, String... form) {
        try {
            return AppRun.call(method, path, as.getString("token"), form);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Picks a tab of the main screen's Chats page. */
    static void tab(MainActivity main, int index) {
        ((TabLayout) ChatsTest.fragment(main, ChatsListFragment.class).getView().findViewById(R.id.tabLayout)).getTabAt(index).select();
    }

    /** Picks a list from the button's menu. */
    static void show(View tab, int button) {
        // The first click opens the menu, and the second picks the list shown in the tab.
        tab.findViewById(R.id.fabType).performClick();
        tab.findViewById(button).performClick();
    }
}
