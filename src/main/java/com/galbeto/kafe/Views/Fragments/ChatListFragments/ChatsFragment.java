/*
 * Shows the signed-in user's chat rooms as a list, newest first, fed from the Firebase Realtime
 * Database. On view creation it reads the user's blocked rooms. The first such read attaches a
 * live listener to the latest rooms under users_room_state. Each room snapshot goes through
 * processChatRoom, which skips blocked rooms, caches the row with LitePal, and either adds a new
 * row after resolving its user (local table, then the API) or updates the row already shown.
 * Paging, read marking, deletion and block events all change the same list and id set. Each of
 * them then sends an empty message to the handler, which re-sorts, toggles the empty-state view
 * and redraws.
 */
package com.galbeto.kafe.Views.Fragments.ChatListFragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbeto.kafe.Adapters.ChatsListAdapter;
import com.galbeto.kafe.Helpers.EventManager;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.LoadMoreListener;
import com.galbeto.kafe.Listeners.MessageMarkListener;
import com.galbeto.kafe.Models.ChatListItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.litepal.crud.DataSupport;

public class ChatsFragment extends Fragment {

    private ChatsListAdapter adapter;
    /**
     * Handed to the adapter in onCreateView; rows are added, updated and removed here and then
     * redrawn through the handler.
     */
    private ArrayList<ChatListItem> chatListItems;
    /**
     * Room ids already present in chatListItems; processChatRoom uses it to choose between adding
     * a new row and updating the existing one.
     */
    private Set<String> chatIds;
    /**
     * User profiles keyed by room id, also handed to the adapter; setupChatUser fills it even for
     * users whose rows are not added because they are blocked.
     */
    private Map<String, User> chatUsers;
    private Handler handler;
    private int offset = 10;
    private boolean isAllChatsLoaded = false;
    /**
     * Both new-message fields are reset at the start of each live snapshot and raised by
     * checkForNewMessages; only the count decides the icon.
     */
    private boolean isNewMessagesExists = false;
    private String currentUserId;
    private int newMessagesCount = 0;
    /**
     * The blocked-rooms listener fires on every change, so this flag lets it attach the chat
     * listener just once.
     */
    private boolean isChatsConfigured = false;
    /**
     * Keys under blockedRooms for the current user; entries are only added in this code.
     */
    private Set<String> blockedUsers;

    /**
     * Each delivery recounts new messages from zero and processes every room in the snapshot.
     * Fewer than 10 children is taken as the end of the data: with 7 rooms, 7 < 10 sets
     * isAllChatsLoaded and the adapter stops asking for more. With 12 rooms, 12 < 10 is false and
     * paging stays on.
     */
    private ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            restoreNewMessageState();
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                Log.e("SNAP", snapshot.getKey());
                processChatRoom(snapshot);
            }
            if (dataSnapshot.getChildrenCount() < 10) {
                adapter.setAllDialogsLoaded(true);
                isAllChatsLoaded = true;
            }
            showNewMessagesView();
            handler.sendEmptyMessage(0);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * The block_user payload is treated as a room id. The loop keeps the last match, and removal
     * happens after it so the list is not changed while being iterated, which would throw
     * ConcurrentModificationException.
     */
    EventManager.EventCallback eventCallback = new EventManager.EventCallback() {
        @Override
        public void onEventCompleted(Object data) {
            if (data != null) {
                if (data instanceof String) {
                    String userId = (String) data;
                    ChatListItem chatItemToDelete = null;
                    for (ChatListItem chatListItem : chatListItems) {
                        if (chatListItem.getChatId().equals(userId)) {
                            chatItemToDelete = chatListItem;
                        }
                    }
                    if (chatItemToDelete != null) {
                        chatListItems.remove(chatItemToDelete);
                    }
                    handler.sendEmptyMessage(0);
                }
            }
        }
    };

    /**
     * Counters are cleared before the write, but the icon only changes when showNewMessagesView
     * next runs after a snapshot.
     */
    private MessageMarkListener messageMarkListener = new MessageMarkListener() {
        @Override
        public void onMessageRead(String userId, ChatListItem chatListItem) {
            newMessagesCount = 0;
            isNewMessagesExists = false;
            markAsRead(userId, chatListItem);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_chat_tab, container, false);

        blockedUsers = new HashSet<>();
        chatListItems = new ArrayList<>();
        chatIds = new HashSet<>();
        chatUsers = new HashMap<>();
        currentUserId = UserAccount.getInstance().getId();

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        adapter = new ChatsListAdapter(chatListItems, chatUsers, getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter.setMessageMarkListener(messageMarkListener);

        // Built on the thread running onCreateView, so every list change routed through it,
        // including posted lambdas, happens on that same thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                rootView.findViewById(R.id.tvNoData).setVisibility(chatListItems.size() > 0 ? View.GONE : View.VISIBLE);
                sortMessages();
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        // The adapter asks for more rows; the flag blocks further queries once a short page has
        // shown there is nothing older.
        adapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public void loadMore() {
                if (!isAllChatsLoaded) {
                    loadMoreDialogs();
                }
            }
        });

        EventManager.getInstance().addEventCallback("block_user", eventCallback);
        // The chat listener is attached only from the blocked-rooms callback, so blocked rooms are
        // known before the first room snapshot is processed.
        getBlockedChatList();

        return rootView;
    }

    /**
     * Persistent listener: every change re-adds all keys, and the set absorbs duplicates. If the
     * read is cancelled, nothing happens and the chat listener is never attached.
     */
    private void getBlockedChatList() {
        FirebaseDatabase.getInstance().getReference()
                .child("blockedRooms").child(UserAccount.getInstance().getCurrentUser().getUserId())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            blockedUsers.add(ds.getKey());
                        }
                        if (!isChatsConfigured) {
                            configureChat();
                            isChatsConfigured = true;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Ordering by date and keeping the last 15 gives the 15 most recent rooms. Any change inside
     * that window re-delivers the whole window to valueEventListener.
     */
    private void configureChat() {
        FirebaseDatabase.getInstance().getReference().child("users_room_state")
                .child(UserAccount.getInstance().getCurrentUser().getUserId())
                .orderByChild("date").limitToLast(15)
                .addValueEventListener(valueEventListener);
    }

    /**
     * Pages backwards from the oldest shown row's date, so it requires at least one row. endAt is
     * inclusive, so that oldest room comes back again and takes the update path. The new-message
     * counters are not reset here, so unread rooms found on this page add to the live snapshot's
     * count. Example: 40 children is fewer than 100, so paging ends.
     */
    private void loadMoreDialogs() {

        FirebaseDatabase.getInstance().getReference().child("users_room_state")
                .child(UserAccount.getInstance().getCurrentUser().getUserId())
                .orderByChild("date")
                .endAt(chatListItems.get(chatListItems.size() - 1).getDateSend())
                .limitToLast(100)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        offset += 100;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            processChatRoom(snapshot);
                        }
                        if (dataSnapshot.getChildrenCount() < 100) {
                            adapter.setAllDialogsLoaded(true);
                            isAllChatsLoaded = true;
                        }
                        showNewMessagesView();
                        handler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    private void sortMessages() {

        // Newest chats first
        Collections.sort(chatListItems, new Comparator<ChatListItem>() {
            @Override
            public int compare(ChatListItem chatListItem, ChatListItem other) {
                // Descending by dateSend: 300 against 200 returns -1, putting 300 first.
                // Collections.sort is stable, so equal dates keep their current order.
                if (chatListItem.getDateSend() > other.getDateSend()) {
                    return -1;
                } else if (chatListItem.getDateSend() < other.getDateSend()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

    }

    /**
     * The room key doubles as the other user's id, as setupChatUser fetches the profile by it.
     * Blocked rooms are skipped entirely. A room missing any of the four fields is still
     * registered with addChatId, but it is neither cached nor listed.
     */
    private void processChatRoom(DataSnapshot snapshot) {
        String chatId = snapshot.getKey();
        if (!blockedUsers.contains(chatId)) {
            UserAccount.getInstance().addChatId(chatId);
            if (!snapshot.hasChild("sender_id") || !snapshot.hasChild("last_message") || !snapshot.hasChild("unread") || !snapshot.hasChild("date")) {
                return;
            }
            String senderId = (String) snapshot.child("sender_id").getValue();
            String messageText = (String) snapshot.child("last_message").getValue();
            String unread = null;
            try {
                unread = (String) snapshot.child("unread").getValue();
                checkForNewMessages(senderId, unread);
            } catch (ClassCastException e) {
                // "unread" may be stored as a number instead of a string
                e.printStackTrace();
                unread = String.valueOf((Long) snapshot.child("unread").getValue());
                checkForNewMessages(senderId, unread);
            }
            // The date must be stored as an integer, which Firebase returns as Long. Any other
            // type fails the cast.
            long dateSend = (long) snapshot.child("date").getValue();

            ChatListItem chatListItem = new ChatListItem();
            chatListItem.setChatId(chatId);
            chatListItem.setSenderId(senderId);
            chatListItem.setMessageText(messageText);
            chatListItem.setUnread(unread);
            chatListItem.setDateSend(dateSend);
            // Keyed on chatid, the cache keeps one row per room. It runs before the in-memory
            // check, so both new and known rooms are written.
            chatListItem.saveOrUpdate("chatid = ?", chatListItem.getChatId());

            // Known rows are updated in place; their position is fixed by the next sort in the
            // handler.
            if (!chatIds.contains(chatId)) {
                setupChatUser(chatId, chatListItem);
            } else {
                for (ChatListItem item : chatListItems) {
                    if (item.getChatId().equals(chatId)) {
                        item.setChatId(chatId);
                        item.setSenderId(senderId);
                        item.setMessageText(messageText);
                        item.setUnread(unread);
                        item.setDateSend(dateSend);
                    }
                }
            }
        }
    }

    private void checkForNewMessages(String senderId, String unread) {
        // A room counts as new only when its last message came from someone else and unread is
        // "0"; markAsRead later sets it to "1".
        if (!senderId.equals(currentUserId) && unread.equals("0")) {
            isNewMessagesExists = true;
            newMessagesCount++;
        }
    }

    private void restoreNewMessageState() {
        isNewMessagesExists = false;
        newMessagesCount = 0;
    }

    private void showNewMessagesView() {
        Log.e("MSG_CNT", String.valueOf(newMessagesCount));
        // Any unread room turns the icon on; zero turns it off.
        if (newMessagesCount > 0) {
            UIComponentManager.getInstance().enableNewMessageIcon();
        } else {
            UIComponentManager.getInstance().disableNewMessageIcon();
        }
    }

    /**
     * Looks the user up in the local table first. On a miss it fetches the profile from the API on
     * OkHttp's thread. If the request fails, the response is unsuccessful or parsing throws, the
     * row is not added and chatIds is not updated. The room then goes through the lookup again on
     * its next snapshot.
     */
    private void setupChatUser(final String chatId, final ChatListItem listItem) {
        User user = findUser(chatId);
        if (user == null) {
            ApiService.getInstance().getUserById(chatId, UserAccount.getInstance().getAccessToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // string() reads the whole body and can only be called once per response.
                        String responseText = response.body().string();
                        try {
                            User chatUser = JSONParser.parseChatUserProfile(responseText);
                            // The lists are changed on the handler's thread, where they are
                            // sorted and drawn.
                            handler.post(() -> {
                                chatUsers.put(chatId, chatUser);
                                if (!chatUser.isBlocked()) {
                                    chatListItems.add(listItem);
                                    chatIds.add(chatId);
                                }
                                handler.sendEmptyMessage(0);
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // The cached path runs straight away on the calling thread, which for Firebase
            // callbacks is the main thread.
            chatUsers.put(chatId, user);
            if (!user.isBlocked()) {
                chatListItems.add(listItem);
                chatIds.add(chatId);
            }
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Acts only when the last message came from the other person and is still "0". The same full
     * state is written to both users' entries in one multi-path updateChildren. Setting a path
     * replaces its children, so sender, text and date are written again alongside the new unread
     * value.
     */
    private void markAsRead(final String chatId, final ChatListItem item) {
        final Map childUpdates = new HashMap();
        if (!item.getSenderId().equals(currentUserId)) {
            if (item.getUnread().equals("0")) {
                final Map currentUserData = new HashMap();
                currentUserData.put("sender_id", item.getSenderId());
                currentUserData.put("last_message", item.getMessageText());
                currentUserData.put("date", item.getDateSend());
                currentUserData.put("unread", "1");

                childUpdates.put("/users_room_state/" + currentUserId + "/" + chatId, currentUserData);
                childUpdates.put("/users_room_state/" + chatId + "/" + currentUserId, currentUserData);
                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);
                // The live listener covers only the newest rooms, so the row is marked here too.
                item.setUnread("1");
                handler.sendEmptyMessage(0);
            }
        }
    }

    private User findUser(String userId) {
        // Returns the first matching user, or null when the query finds none.
        List<User> users = DataSupport.where("userid = ?", userId).find(User.class);
        if (users != null) {
            if (users.size() > 0) {
                return users.get(0);
            }
        }
        return null;
    }

    /**
     * Removes only the current user's entries for the selected rooms; the other side's entry under
     * the room id is left alone. A null value in updateChildren deletes that path.
     */
    public void deleteMessages() {
        final List<String> selectedChats = getAdapter().getSelectedIds();
        final List<ChatListItem> selectedItems = getAdapter().getSelectedChats();
        Map childUpdates = new HashMap();
        for (String chatId : selectedChats) {
            String childPath = "users_room_state" + "/" + UserAccount.getInstance().getId() + "/" + chatId;
            childUpdates.put(childPath, null);
        }
        for (ChatListItem chatListItem : selectedItems) {
            // Rows leave the list and redraw before the server answers.
            chatListItems.remove(chatListItem);
            // Forgotten too, so a new message in the room brings it back.
            chatIds.remove(chatListItem.getChatId());
        }
        handler.sendEmptyMessage(0);
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // onComplete runs whether the write succeeded or failed, so the local
                        // cache rows are deleted in either case.
                        for (String chatId : selectedChats) {
                            DataSupport.deleteAll(ChatListItem.class, "chatid = ?", chatId);
                        }
                    }
                });
    }

    public ChatsListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Builds the same path, order and limit as configureChat to detach valueEventListener, and
     * unregisters the block_user callback added in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.getInstance().removeEventCallback(eventCallback);
        FirebaseDatabase.getInstance().getReference().child("users_room_state")
                .child(UserAccount.getInstance().getCurrentUser().getUserId())
                .orderByChild("date").limitToLast(15)
                .removeEventListener(valueEventListener);
    }
}
