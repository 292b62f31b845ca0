/*
 * Robolectric tests for the chat list, the chat screen, the GIF panel and chat push notifications.
 * Each test signs in one account through AppRun and creates the other accounts on the server. It
 * then writes rooms straight into the Firebase Realtime Database with message(), in the shape the
 * chat screen writes them. Next it drives the screens and checks views, database paths, LitePal
 * rows and the server's outbox. Database and server answers arrive asynchronously, so every check
 * that depends on them goes through AppRun.waitFor, and read() turns a single-value listener into
 * a blocking lookup the same way.
 */
package com.galbeto.kafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.ChatsListAdapter;
import com.galbeto.kafe.Models.ChatListItem;
import com.galbeto.kafe.Models.GifItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.Services.PushService;
import com.galbeto.kafe.Views.ChatActivity;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.ChatsFragment;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.LikesFragment;
import com.galbeto.kafe.Views.UserProfileActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    @Test
    public void chatListShowsRoomsNewestFirstWithoutBlockedOnesAndLoadsMoreOnScroll() throws Exception {
        // oldest keeps the id of the room made when i is 1, so its local row can be looked up
        // later.
        String me = me("list-me@example.com"), oldest = null;
        // Dates run 1000 to 17000 ms, so newest-first order is room 17 down to room 1.
        for (int i = 1; i <= 17; i++) {
            String other = other("list-" + i + "@example.com");
            // Odd rooms end with my message, even ones with an unread one of the other's; the newest is blocked.
            message(i % 2 == 1 ? me : other, i % 2 == 1 ? other : me, "text " + i, 1000L * i);
            oldest = i == 1 ? other : oldest;
            // Blocks only room 17, the newest, so it should never show.
            if (i == 17) db().child("blockedRooms/" + me + "/" + other).setValue(true);
        }
        MainActivity main = chatsPage();
        RecyclerView list = chatList(main);
        // The newest 15 rooms less the blocked one.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 14);
        // Room 16 is even, so its last message is the other's and unread; it has no "You: " prefix
        // and shows the badge. Room 15 is odd, so its message is mine, gets the prefix, and has no
        // badge.
        assertEquals("text 16", text(list.getChildAt(0), R.id.tvMessageText));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tvUnread).getVisibility());
        assertEquals("You: text 15", text(list.getChildAt(1), R.id.tvMessageText));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvUnread).getVisibility());
        // The Chats tab's second child is the new-message dot; it shows because room 16 is unread.
        assertEquals(View.VISIBLE, chatsTab(main).getChildAt(1).getVisibility());

        // Scrolling past the end loads older rooms. 16 is all 17 rooms less the blocked one.
        list.scrollBy(0, 10000);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 16);
        list.scrollBy(0, 10000);
        // The second scroll brings the oldest room, room 1 (odd, so mine), to the last row.
        assertEquals("You: text 1", text(list.getChildAt(list.getChildCount() - 1), R.id.tvMessageText));
        // The loaded room is also stored locally as a ChatListItem keyed by chat id.
        assertEquals("text 1", DataSupport.where("chatid = ?", oldest).find(ChatListItem.class).get(0).getMessageText());

        // An older room, outside the live window, shows read once opened.
        View older = list.getChildAt(list.getChildCount() - 2);
        // Room 2 is even, so it ends with the other's message and starts unread.
        assertEquals(Arrays.asList("text 2", View.VISIBLE), Arrays.asList(text(older, R.id.tvMessageText), older.findViewById(R.id.tvUnread).getVisibility()));
        older.performClick();
        // Rows are rebound after the click, so the child is fetched again on each retry.
        AppRun.waitFor(() -> list.getChildAt(list.getChildCount() - 2).findViewById(R.id.tvUnread).getVisibility() == View.GONE);

        // Made again (a rotation), the page still switches its tabs.
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        // The tab is switched before recreate so the page comes back on Chats.
        chatsTab(turned.get()).getChildAt(0).performClick();
        // A condition that is always true runs the main looper exactly once.
        AppRun.waitFor(() -> true);
        turned.recreate();
        LikesVisitorsTest.tab(turned.get(), 1);
        // The Likes page gets a view on the recreated activity only if the tab switch still works
        // after the rebuild.
        AppRun.waitFor(() -> fragment(turned.get(), LikesFragment.class).getView() != null);
    }

    @Test
    public void chatListLoadsEveryOlderRoomPastTheFirstHundred() throws Exception {
        String me = me("many-me@example.com");
        // 130 rooms go past the first hundred, so several loads are needed.
        for (int i = 1; i <= 130; i++) {
            // People met before are kept on the device.
            User other = new User();
            other.setUserId("many-" + i);
            other.setName("Many " + i);
            other.setCity("");
            other.setCountry("");
            other.saveUser();
            // Writes room state only, with no messages; each room has date i*1000 ms and unread
            // "0".
            db().child("users_room_state/" + me + "/many-" + i).setValue(Map.of("sender_id", me, "last_message", "m" + i, "date", 1000L * i, "unread", "0"));
        }
        RecyclerView list = chatList(chatsPage());
        // Scrolls inside the condition, so each retry asks for the next page until all 130 rooms
        // are in.
        AppRun.waitFor(() -> {
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == 130;
        });
    }

    @Test
    public void tappingARoomOpensTheChatAndMarksItReadOnBothSides() throws Exception {
        String me = me("open-me@example.com"), other = other("open-other@example.com");
        // One unread message from the other user makes the single room and lights the tab's dot.
        message(other, me, "Hi", 1000);
        MainActivity main = chatsPage();
        RecyclerView list = chatList(main);
        AppRun.waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.VISIBLE, chatsTab(main).getChildAt(1).getVisibility());

        list.getChildAt(0).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, chat.getStringExtra(ChatActivity.OPPONENT_ID));
        // In these paths, unread holds "0" while a message is unread and "1" once the room is
        // opened; opening the room sets it on both sides.
        assertEquals("1", read("users_room_state/" + me + "/" + other + "/unread"));
        assertEquals("1", read("users_room_state/" + other + "/" + me + "/unread"));
        AppRun.waitFor(() -> chatsTab(main).getChildAt(1).getVisibility() == View.GONE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tvUnread).getVisibility());

        // Once the chat screen is closed, its listeners are gone: a new message stays unread and off that screen.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        ListView messages = screen.get().findViewById(R.id.listView);
        AppRun.waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        // Back, then pause, stop and destroy, takes the screen through the full close, so its
        // database listeners are removed.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        message(other, me, "Again", 2000);
        AppRun.waitFor(() -> text(list.getChildAt(0), R.id.tvMessageText).equals("Again"));
        // The new message stays "0" because no open screen marks it read, and the closed screen's
        // list still holds only the first message.
        assertEquals(Arrays.asList(View.VISIBLE, "0", 1), Arrays.asList(list.getChildAt(0).findViewById(R.id.tvUnread).getVisibility(),
                read("users_room_state/" + me + "/" + other + "/unread"), messages.getAdapter().getCount()));
    }

    @Test
    public void longPressSelectsRoomsAndDeleteRemovesMySideOnly() throws Exception {
        String me = me("select-me@example.com");
        String[] others = {other("select-a@example.com"), other("select-b@example.com"), other("select-c@example.com")};
        // Dates 1000, 1001 and 1002 make c the newest, then b, then a.
        for (int i = 0; i < 3; i++) message(others[i], me, "Hi " + i, 1000 + i);
        MainActivity main = chatsPage();
        RecyclerView list = chatList(main);
        ChatsListAdapter adapter = (ChatsListAdapter) list.getAdapter();
        AppRun.waitFor(() -> list.getChildCount() == 3);
        View options = main.findViewById(R.id.optionsToolbar);

        // Rows are newest first: c, b, a.
        longPress(list.getChildAt(0));
        // A long press enters selection mode, shows the options bar and selects that row's room.
        assertEquals(Arrays.asList(View.VISIBLE, others[2]), Arrays.asList(options.getVisibility(), adapter.getSelectedIds().get(0)));
        // The selected row's colour is also the headings' text colour on white: both stay readable.
        int selected = ((ColorDrawable) list.getChildAt(0).getBackground()).getColor();
        // 4.5 is WCAG's contrast ratio for normal text; the date uses the lower 3:1 bar.
        assertTrue(ColorUtils.calculateContrast(selected, Color.WHITE) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getCurrentTextColor(), selected) >= 4.5);
        assertTrue(ColorUtils.calculateContrast(((TextView) list.getChildAt(0).findViewById(R.id.tvDate)).getCurrentTextColor(), selected) >= 3);
        // While selecting, a tap toggles a row: the first tap adds b after c, and the second
        // removes it.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(others[2], others[1]), adapter.getSelectedIds());
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(others[2]), adapter.getSelectedIds());
        // Closing the options bar hides it and clears the selection.
        main.findViewById(R.id.butCloseOptions).performClick();
        assertEquals(Arrays.asList(View.GONE, true), Arrays.asList(options.getVisibility(), adapter.getSelectedIds().isEmpty()));

        // Selects c, then b, so the deletion removes those two and leaves a.
        longPress(list.getChildAt(0));
        list.getChildAt(1).performClick();
        main.findViewById(R.id.butDeleteChats).performClick();
        AppRun.waitFor(() -> adapter.getItemCount() == 1);
        // Only my side of the deleted rooms goes.
        assertEquals(Arrays.asList(others[0]), Arrays.asList(((Map<?, ?>) read("users_room_state/" + me)).keySet().toArray()));
        // The other user's state for the deleted room c is left untouched.
        assertNotNull(read("users_room_state/" + others[2] + "/" + me));
        // The deleted room's local row goes too, while a's local row stays.
        assertTrue(DataSupport.where("chatid = ?", others[2]).find(ChatListItem.class).isEmpty());
        assertEquals(1, DataSupport.where("chatid = ?", others[0]).find(ChatListItem.class).size());

        longPress(list.getChildAt(0));
        main.findViewById(R.id.butDeleteChats).performClick();
        // Deleting the last room leaves the list empty and shows the no-data text.
        AppRun.waitFor(() -> fragment(main, ChatsFragment.class).getView().findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        // A new message in a deleted room brings it back.
        message(others[0], me, "Back again", 5000);
        // The same adapter refills from the live listener, so it should hold just the revived
        // room.
        AppRun.waitFor(() -> adapter.getItemCount() == 1 && list.getChildCount() == 1 && text(list.getChildAt(0), R.id.tvMessageText).equals("Back again"));
    }

    @Test
    public void chatScreenShowsTheLastMessagesLoadsOlderOnPullAndSendsText() throws Exception {
        String me = me("screen-me@example.com"), other = other("screen-other@example.com");
        // today sits 100 ms back, so today+31 is still not in the future; yesterday is a full day
        // earlier, so the two groups get different date headers.
        long today = System.currentTimeMillis() - 100, yesterday = today - 86400000L;
        // m0..m19 yesterday, m20..m31 today; odd ones are mine.
        for (int i = 0; i < 32; i++) message(i % 2 == 1 ? me : other, i % 2 == 1 ? other : me, "m" + i, (i < 20 ? yesterday : today) + i);
        ChatActivity chat = chat(other);
        ListView list = chat.findViewById(R.id.listView);
        // The screen first shows the last 15 of 32 messages, m17 to m31.
        AppRun.waitFor(() -> list.getAdapter().getCount() == 15);
        // m17 is odd, so it is mine and sits in the outgoing text view.
        assertEquals("m17", text(row(list, 0), R.id.msgTextOut));
        // Row 0 (m17) opens yesterday's group and shows a header; row 1 (m18) is the same day and
        // has none; row 3 (m20) is the first of today and has one.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.layoutDateHeader).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.layoutDateHeader).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.layoutDateHeader).getVisibility());
        // m18 is the other's, so the outgoing layout is hidden.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.outgoingMessageLayout).getVisibility());
        // m29, an earlier message of mine, hides its status, while m31, my newest, shows it.
        assertEquals(View.GONE, row(list, 12).findViewById(R.id.tvMesStatus).getVisibility());
        assertEquals(View.VISIBLE, row(list, 14).findViewById(R.id.tvMesStatus).getVisibility());

        // Pulling down loads 15 older messages, m2 to m16, ahead of the others: 15 + 15 = 30.
        pullDown(chat.findViewById(R.id.swipyrefreshlayout));
        AppRun.waitFor(() -> list.getAdapter().getCount() == 30);
        assertEquals("m2", text(row(list, 0), R.id.msgTextInc));
        assertEquals("m16", text(row(list, 14), R.id.msgTextInc));

        EditText field = chat.findViewById(R.id.msgText);
        // Blank text is not sent; only one message is added, so the count goes from 30 to 31.
        field.setText("   ");
        chat.sendMessageClick(null);
        field.setText("Hello there");
        chat.sendMessageClick(null);
        assertEquals("", field.getText().toString());
        AppRun.waitFor(() -> list.getAdapter().getCount() == 31);
        assertEquals("Hello there", text(row(list, 30), R.id.msgTextOut));
        // The room holds 32 written messages plus the new one, which makes 33.
        assertEquals(33, ((Map<?, ?>) read("users_room/" + chatId(me, other))).size());
        for (String side : new String[]{me + "/" + other, other + "/" + me}) {
            Map<?, ?> state = (Map<?, ?>) read("users_room_state/" + side);
            assertEquals(Arrays.asList(me, "Hello there", "0"), Arrays.asList(state.get("sender_id"), state.get("last_message"), state.get("unread")));
            assertTrue((Long) state.get("date") >= today);
        }
        // The server records a push to the other user in its outbox, naming the type and sender.
        AppRun.waitFor(() -> AppRun.server().outbox().stream().anyMatch(l -> l.startsWith("push to " + other + " ") && l.contains("type=message sender_id=" + me + " ")));
    }

    @Test
    public void userWhoMayNotMessageGetsTheRestrictionDialog() throws Exception {
        me("restricted-me@example.com");
        JSONObject other = AppRun.account("restricted-other@example.com", "Ben", "male", "female");
        // The other account takes messages from men only.
        AppRun.call("POST", "user/messagePreference", other.getString("token"), "gender", "male");
        ChatActivity chat = chat(other.getString("id"));
        ((EditText) chat.findViewById(R.id.msgText)).setText("Hello");
        chat.sendMessageClick(null);
        // Runs the pending main-looper work, so the dialog fragment is added before it is looked
        // up.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("Show");
        assertEquals(chat.getString(R.string.sorry_restrictions), text(dialog.getDialog().getWindow().getDecorView(), R.id.tvDescription));
        // The refused message writes no room state on the other user's side.
        assertNull(read("users_room_state/" + other.getString("id")));
    }

    @Test
    public void gifPanelShowsTrendingAndFoundGifsAndSendsThePickedOne() throws Exception {
        String me = me("gif-me@example.com"), other = other("gif-other@example.com");
        ChatActivity chat = chat(other);
        RecyclerView gifs = chat.findViewById(R.id.gifRecyclerView);
        // Opening the GIF panel replaces the text panel.
        chat.showGifPanelClick(null);
        assertEquals(View.GONE, chat.findViewById(R.id.messagePanel).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.gifPanel).getVisibility());
        // Before any search, the panel lists six GIFs from the server.
        AppRun.waitFor(() -> gifs.getAdapter().getItemCount() == 6);

        // Typing searches at every second letter; the button searches what is typed.
        EditText search = chat.findViewById(R.id.gifText);
        search.append("c");
        search.append("o");
        // Two typed letters, "co", trigger a search that returns one GIF.
        AppRun.waitFor(() -> gifs.getAdapter().getItemCount() == 1);
        search.setText("lol bye");
        chat.loadGifsClick(null);
        // The button searches the whole text "lol bye", which gives two results; the test waits
        // until the second is bound too.
        AppRun.waitFor(() -> gifs.getAdapter().getItemCount() == 2 && gifs.findViewHolderForAdapterPosition(1) != null);

        gifs.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The room holds only this one message, so its first value is the GIF sent.
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) read("users_room/" + chatId(me, other))).values().iterator().next();
        // message_type is "1" for a GIF, where text messages written by message() use "0".
        assertEquals("1", sent.get("message_type"));
        assertTrue(((String) sent.get("gif_url")).endsWith("/gif-laugh.gif"));
        // The other side's room preview reads "Gif" instead of a URL.
        assertEquals("Gif", read("users_room_state/" + other + "/" + me + "/last_message"));
        ListView list = chat.findViewById(R.id.listView);
        AppRun.waitFor(() -> list.getAdapter().getCount() == 1);
        // The GIF row shows the GIF view and hides the text view.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(row(list, 0).findViewById(R.id.outgouingGifView).getVisibility(), row(list, 0).findViewById(R.id.msgTextOut).getVisibility()));
        // The sent GIF is also stored locally under its id.
        assertEquals(sent.get("gif_url"), DataSupport.where("gifid = ?", "gif-laugh").find(GifItem.class).get(0).getUrl());
    }

    @Test
    public void pushesOpenTheProfileOrTheChatButNotForTheOpenChat() throws Exception {
        me("push-me@example.com");
        String liker = other("push-liker@example.com"), writer = other("push-writer@example.com");
        // The service is created directly, and messages are handed to it as Firebase would deliver
        // them.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // The liker is not yet stored on the device before the push arrives.
        assertTrue(DataSupport.where("userid = ?", liker).find(User.class).isEmpty());
        service.onMessageReceived(push("like", liker, "Ben likes you"));
        Intent profile = opened("Ben likes you");
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // A like notification opens the sender's profile, with the sender's id passed in the "ID"
        // extra.
        assertEquals(liker, profile.getStringExtra("ID"));
        // The sender is fetched for the screen the notification opens.
        AppRun.waitFor(() -> !DataSupport.where("userid = ?", liker).find(User.class).isEmpty());

        service.onMessageReceived(push("message", writer, "Ben: new message"));
        Intent chat = opened("Ben: new message");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(writer, chat.getStringExtra(ChatActivity.OPPONENT_ID));

        // With a chat open for this writer, its messages raise no notification.
        chat(writer);
        service.onMessageReceived(push("message", writer, "Ben: another message"));
        assertNull(opened("Ben: another message"));
    }

    static RemoteMessage push(String type, String sender, String body) {
        // The data keys type, sender_id and body are the ones the service reads; "to" only fills
        // the builder's required destination.
        return new RemoteMessage.Builder("to").addData("type", type).addData("sender_id", sender).addData("body", body).build();
    }

    /** What the posted notification with this text opens, or null when there is none. */
    static Intent opened(String text) {
        // Finds a notification by its exact main text and returns the intent its content
        // PendingIntent would start.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return shadowOf(n.contentIntent).getSavedIntent();
        }
        return null;
    }

    /**
     * Signs in a woman seeking men on this device and returns the account's id.
     */
    static String me(String email) throws Exception {
        return AppRun.signedIn(email, "Ana", "female", "male").getString("id");
    }

    /**
     * Creates a man seeking women on the server only; the device stays signed in as the other
     * account.
     */
    static String other(String email) throws Exception {
        return AppRun.account(email, "Ben", "male", "female").getString("id");
    }

    /** The main screen on its Chats page. */
    static MainActivity chatsPage() {
        // setup() shows the main screen; a tap on the Chats tab then switches to that page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        chatsTab(main).getChildAt(0).performClick();
        return main;
    }

    /** The bottom bar's Chats tab: its button, then its new-message dot. */
    static ViewGroup chatsTab(MainActivity main) {
        // The Chats tab is child 1 of the bottom bar layout.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.bottomBarLayout)).getChildAt(1);
    }

    /** The screen's fragments, its pages' own fragments included. */
    static List<Fragment> fragments(FragmentActivity activity) {
        // The list grows while it is walked, and size() is read on every pass, so children of
        // added fragments are visited as well, at any depth.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return all;
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : fragments(activity)) {
            // Returns the first match in that walk, or fails the test if there is none.
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** An opponent the app has not loaded yet: send waits for it, and without a network the screen closes. */
    @Test
    public void chatWithAnOpponentNotLoadedYet() throws Exception {
        me("unknown-me@example.com");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(ChatActivity.OPPONENT_ID, other("unknown-other@example.com"));
        // The chat screen is built and the message sent while the test thread holds the server
        // object's lock.
        synchronized (AppRun.server()) {
            Robolectric.buildActivity(ChatActivity.class, open).setup().get().sendMessageClick(null);
        }
        // Loaded once, the opponent is kept; another one is not.
        open.putExtra(ChatActivity.OPPONENT_ID, other("unknown-offline@example.com"));
        // Only calls whose URL contains "users/info" fail, so the new opponent cannot be fetched.
        try (AutoCloseable offline = AppRun.offline("users/info")) {
            ChatActivity unanswered = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
            // With no way to load the opponent, the screen closes itself.
            AppRun.waitFor(unanswered::isFinishing);
        }
    }

    static RecyclerView chatList(FragmentActivity main) {
        // The Chats page's list, found through the fragment walk, since it sits inside the main
        // screen's pages.
        return fragment(main, ChatsFragment.class).getView().findViewById(R.id.recyclerView);
    }

    /** The chat screen as the app opens it for a room with the other user. */
    static ChatActivity chat(String other) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra(ChatActivity.OPPONENT_ID, other);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The title fills only once the opponent is loaded, so returning after this means the
        // screen is ready.
        AppRun.waitFor(() -> ((TextView) chat.findViewById(R.id.tvTitle)).getText().length() > 0);
        return chat;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row with no recycled view, so rows not laid out on screen can be checked
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void longPress(View view) {
        // Down and up share the same down time, so they count as one gesture; idling one second
        // passes the long-press timeout in between.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The layout's pull-down callback: it fires when its spinner's animation ends, which needs a screen. */
    static void pullDown(SwipyRefreshLayout view) throws Exception {
        // The listener is read by reflection and called directly, because the normal trigger waits
        // for a spinner animation that needs a real screen.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static String chatId(String a, String b) {
        // Ordering the ids makes both users get the same room id; for example, ids "b" and "a"
        // give "a_b".
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /** A message as the sender's chat screen writes it: the message and both sides' room state, unread. */
    static void message(String from, String to, String text, long date) {
        // Both users' room state gets the same map, so each side's preview shows this message as
        // unread.
        Map<String, Object> state = Map.of("sender_id", from, "last_message", text, "date", date, "unread", "0");
        // One updateChildren call writes the message and both states together; push().getKey()
        // makes a fresh key for the message.
        db().updateChildren(Map.of("users_room/" + chatId(from, to) + "/" + db().push().getKey(), Map.of("message_sender_id", from,
                        "message_receiver_id", to, "message_text", text, "message_type", "0", "message_date", date),
                "users_room_state/" + from + "/" + to, state, "users_room_state/" + to + "/" + from, state));
    }

    /** The value stored at a path, read as the app reads it. */
    static Object read(String path) {
        // value[1] marks that an answer came, because value[0] may itself be null for a path that
        // is not there.
        Object[] value = {null, null};
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the main looper until the listener fires, then returns what was read.
        AppRun.waitFor(() -> value[1] != null);
        return value[0];
    }
}
