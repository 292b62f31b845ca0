/*
 * Runs a one-to-one chat with the user whose id arrives in the OPPONENT_ID extra. Messages live in
 * Firebase Realtime Database under users_room/<chatId>, and each user's summary of the room lives
 * under users_room_state/<user>/<other>. onCreate finds the opponent in the local LitePal store or
 * through the API, then init builds the views and connectToChat keeps a live listener on the
 * newest 15 messages, which a swipe widens through loadMore. Every snapshot passes through
 * loadMessage, which skips keys already shown. Sending writes the message and both room summaries
 * in one multi-path update, then asks the API for a push.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.Adapters.ChatMessagesAdapter;
import com.galbeto.kafe.Adapters.GifAdapter;
import com.galbeto.kafe.CustomView.ConfirmationDialog;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.GifPickedListener;
import com.galbeto.kafe.Listeners.OnButtonClicked;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.ChatMessageItem;
import com.galbeto.kafe.Models.GifItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

public class ChatActivity extends LocalizationActivity {

    /**
     * Intent extra key holding the opponent's user id, read in onCreate.
     */
    public static final String OPPONENT_ID = "OPPONENT_ID";
    public static final String NOTIFICATION_TYPE = "TYPE";
    /**
     * Opponent id of the chat screen currently alive: set in onCreate and reset to null in
     * onDestroy, and static, so it can be read without a reference to this activity.
     */
    public static String currentOpponentId;

    private ChatMessagesAdapter chatsListAdapter;
    private List<ChatMessageItem> chatMessageItems;
    /**
     * currentId is the signed-in user's id; chatId is derived from both ids by getChatId and names
     * the users_room node of this conversation.
     */
    private String opponentId, currentId, chatId;
    private ListView listView;
    /**
     * Firebase keys of the messages already added to chatMessageItems, so overlapping snapshots
     * from the live listener and from loadMore add each message once.
     */
    private List<String> messageIds;
    private EditText messageTextView, gifTextView;
    private TextView tvOnline;
    private LinearLayout messagePanel, gifPanel;

    /**
     * Size of the message window loaded so far: it starts at the 15 used by connectToChat and
     * grows by 15 after each delivered loadMore.
     */
    private int offset = 15;

    /**
     * Opponent profile, null until it is found locally or fetched; init reads it, so init can only
     * run once this is set.
     */
    private User user;
    private SwipyRefreshLayout swipyRefreshLayout;
    private ImageView avatarView;

    // Marks the room as read when the last message came from the opponent
    private ValueEventListener readMsgListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // The state node is acted on only when all four fields that sendMessage writes are
            // present, so a missing or partial node is ignored.
            if (dataSnapshot.hasChild("sender_id") && dataSnapshot.hasChild("last_message")
                    && dataSnapshot.hasChild("unread") && dataSnapshot.hasChild("date")) {

                String senderId = (String) dataSnapshot.child("sender_id").getValue();
                String isUnread;

                // unread is normally stored as the string "0" or "1", but a stored number makes
                // the String cast throw; the fallback then reads it as a long, so 0 becomes "0".
                try {

                    isUnread = (String) dataSnapshot.child("unread").getValue();

                } catch (ClassCastException e) {

                    e.printStackTrace();
                    isUnread = String.valueOf((long) dataSnapshot.child("unread").getValue());
                }

                // Only a last message from the opponent is marked read, and only this user's own
                // copy of the state is switched from "0" to "1".
                if (!senderId.equals(currentId)) {
                    if (isUnread != null && isUnread.equals("0")) {

                        FirebaseDatabase.getInstance().getReference().child("users_room_state")
                                .child(UserAccount.getInstance().getId()).child(opponentId).child("unread").setValue("1");
                    }
                }
            }

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private List<GifItem> gifItems;
    private GifAdapter gifAdapter;
    private RecyclerView recyclerView;

    /**
     * Opens the opponent's profile when the adapter reports a tap; taps on admin, support or
     * moderator accounts are ignored, and the role is compared in lower case, so "Admin" matches
     * too.
     */
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!user.getRole().toLowerCase().equals("admin")
                    && !user.getRole().toLowerCase().equals("support") && !user.getRole().toLowerCase().equals("moderator")) {

                Intent intent = new Intent(ChatActivity.this, UserProfileActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("ID", opponentId);
                intent.putExtras(bundle);

                startActivity(intent);
            }

        }
    };

    /**
     * Each change delivers the whole 15-message window; loadMessage drops keys already shown, so
     * only new messages are appended before the list scrolls to the bottom.
     */
    private ValueEventListener valueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            for (DataSnapshot ds : dataSnapshot.getChildren()) {

                loadMessage(ds);
            }

            scrollDown();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Sends the picked GIF URL as a type "1" message, or shows the restriction dialog, which
     * closes the chat, when user.isCanMessage() is false.
     */
    private GifPickedListener gifPickedListener = new GifPickedListener() {

        @Override
        public void onPicked(String url) {

            if (user.isCanMessage()) {

                sendMessage(url, "1");

            } else {

                showNotifyDialog();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // chatId depends on both ids, so it is computed only after currentId and opponentId are
        // set.
        currentId = UserAccount.getInstance().getCurrentUser().getUserId();
        opponentId = getIntent().getExtras().getString(OPPONENT_ID);
        chatId = getChatId();
        currentOpponentId = opponentId;

        // checkReadMessages needs only the ids, so it is attached even while the opponent profile
        // is still being fetched.
        validateUser();
        checkReadMessages();
    }

    /**
     * With a locally stored opponent the screen is built at once and the API call only refreshes
     * the online label; otherwise nothing is built until the fetch succeeds and this lookup runs
     * again.
     */
    private void validateUser() {

        user = findUser();

        if (user != null) {

            init();
            fetchUser(true);

        } else {

            fetchUser(false);
        }
    }

    /**
     * OkHttp calls back on a background thread, so the UI work below is posted with runOnUiThread.
     * A failure closes the screen when no opponent is known yet, and is ignored otherwise.
     */
    private void fetchUser(final boolean isExist) {

        ApiService apiService = ApiService.getInstance();

        apiService.getUserById(opponentId, UserAccount.getInstance().getAccessToken(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Without the opponent the chat can't be built: it closes as its close button does.
                if (!isExist) runOnUiThread(() -> closeScreenClick(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final String strResponse = response.body().string();

                if (response.isSuccessful()) {

                    try {

                        final User user = JSONParser.parseChatUserProfile(strResponse);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // When isExist is false, init has not run and tvOnline does not
                                // exist yet, so the local lookup is retried instead of updating
                                // the label.
                                if (!isExist) {

                                    validateUser();

                                } else {

                                    setLastOnlineTime(user);
                                }

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    private void setLastOnlineTime(User user) {

        String lastOnline = "";

        // The label reads "online" when either the flag is set or the last-online text is "online"
        // in any case; otherwise the stored last-online text follows the last_online string.
        if (!user.isOnline() && !user.getLastTimeOnline().toLowerCase().equals("online")) {

            lastOnline = getString(R.string.last_online) + " " + user.getLastTimeOnline();

        } else {

            lastOnline = getString(R.string.online);
        }

        tvOnline.setText(lastOnline);
    }

    private void isUserOnline() throws IOException {

        ApiService apiService = ApiService.getInstance();

        apiService.isUserOnline(opponentId, UserAccount.getInstance().getAccessToken(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Needs user to be set. Both adapters wrap lists that this activity keeps filling, so later
     * additions show after notifyDataSetChanged.
     */
    private void init() {

        TextView name = findViewById(R.id.tvTitle);
        name.setText(user.getName());

        avatarView = findViewById(R.id.imAvatar);
        swipyRefreshLayout = findViewById(R.id.swipyrefreshlayout);
        messageIds = new ArrayList<>();

        chatMessageItems = new ArrayList<>();
        gifItems = new ArrayList<>();

        chatsListAdapter = new ChatMessagesAdapter(chatMessageItems, opponentId, this, getApplicationContext());

        recyclerView = findViewById(R.id.gifRecyclerView);

        // reverseLayout is true, so in a left-to-right layout the first GIF is placed at the right
        // edge and the row fills toward the left.
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
        recyclerView.setLayoutManager(llm);

        gifAdapter = new GifAdapter(gifItems, getApplicationContext());
        recyclerView.setAdapter(gifAdapter);

        messageTextView = findViewById(R.id.msgText);
        gifTextView = findViewById(R.id.gifText);

        messagePanel = findViewById(R.id.messagePanel);
        gifPanel = findViewById(R.id.gifPanel);

        tvOnline = findViewById(R.id.tvOnline);

        listView = findViewById(R.id.listView);
        listView.setAdapter(chatsListAdapter);

        chatsListAdapter.setUserClickListener(userClickListener);

        messageTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // The first image URL doubles as the opponent's avatar in the message list; with no images
        // the adapter gets no URL.
        if (user.getImagesUrls().size() > 0) {

            String avatarUrl = user.getImagesUrls().get(0);
            chatsListAdapter.setOpponentImageUrl(avatarUrl);
        }

        messageTextView.setHorizontallyScrolling(false);

        // Chats with support or moderator accounts have no input panel, so nothing can be typed to
        // them here.
        if (user.getRole().toLowerCase().equals("support") || user.getRole().toLowerCase().equals("moderator")) {

            messagePanel.setVisibility(View.GONE);
        }

        gifAdapter.setGifPickedListener(gifPickedListener);

        loadAvatar();

        gifTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Searches at every second character of the text.
                if(s.length() % 2 == 0){

                    searchGifs(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A pull on the list starts loadMore, whose callback stops the spinner on both success and
        // cancellation.
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                Toast.makeText(getApplicationContext(), "Load", Toast.LENGTH_SHORT).show();
                loadMore();
            }
        });

        // connectToChat runs last, so its first snapshot finds messageIds, the adapter and
        // listView already built.
        setLastOnlineTime(user);
        connectToChat();
    }

    /**
     * Looks the opponent up in the local LitePal table by its userid column; with several matches
     * the first is returned, and with none, null.
     */
    private User findUser() {

        List<User> users = DataSupport.where("userid = ?", opponentId).find(User.class);

        if (users.size() > 0) {

            return users.get(0);
        }

        return null;
    }

    private void loadAvatar() {

        // Either the first image URL or the placeholder drawable resource
        Object avatar;

        if (user.getImagesUrls().size() > 0) {

            avatar = user.getImagesUrls().get(0);

        } else {

            avatar = R.drawable.placeholder;
        }

        // Glide accepts either a URL string or a drawable resource id, so one call loads either,
        // cropped to a circle.
        Glide.with(getApplicationContext()).load(avatar).apply(RequestOptions.circleCropTransform()).into(avatarView);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!user.getRole().toLowerCase().equals("admin")
                        && !user.getRole().toLowerCase().equals("support") && !user.getRole().toLowerCase().equals("moderator")) {

                    Intent intent = new Intent(ChatActivity.this, UserProfileActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("ID", opponentId);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Listens to this user's state node for the room; the listener stays attached until onDestroy
     * removes it.
     */
    public void checkReadMessages() {

        FirebaseDatabase.getInstance().getReference().child("users_room_state")
                .child(UserAccount.getInstance().getId()).child(opponentId).addValueEventListener(readMsgListener);
    }

    public void connectToChat() {

        // onDestroy must build a query with the same path, order and limit to detach
        // valueEventListener.
        FirebaseDatabase.getInstance().getReference().child("users_room").child(chatId)
                .orderByChild("message_date").limitToLast(15).addValueEventListener(valueEventListener);
    }

    /**
     * Fetches the newest offset + 15 messages, one page more than loaded so far. Duplicates already
     * shown are dropped by loadMessage, and the list is re-sorted by date afterwards.
     */
    private void loadMore() {

        FirebaseDatabase.getInstance().getReference().child("users_room").child(chatId)
                .orderByChild("message_date").limitToLast(offset + 15)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        swipyRefreshLayout.setRefreshing(false);

                        // offset grows after each delivery: the first pull asks for 15 + 15 = 30
                        // and leaves offset at 30, so the next pull asks for 45.
                        offset += 15;

                        for (DataSnapshot child : dataSnapshot.getChildren()) {

                            loadMessage(child);
                        }

                        // Older messages are appended after the ones already shown, so the list is
                        // re-sorted oldest first by send date before it is redrawn.
                        Collections.sort(chatMessageItems, new Comparator<ChatMessageItem>() {
                            @Override
                            public int compare(ChatMessageItem o1, ChatMessageItem o2) {

                                if (o1.getDateSend() > o2.getDateSend()) {

                                    return 1;
                                } else {

                                    return -1;
                                }

                            }
                        });

                        chatsListAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        swipyRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Builds an item from the message fields; message_type "1" marks a GIF whose link is read from
     * gif_url, and a missing type counts as text. The key is recorded after the add, so the same
     * message in a later snapshot is skipped.
     */
    public void loadMessage(DataSnapshot dataSnapshot) {

        if (!messageIds.contains(dataSnapshot.getKey())) {

            String senderId = (String) dataSnapshot.child("message_sender_id").getValue();
            String message = (String) dataSnapshot.child("message_text").getValue();
            long date = (long) dataSnapshot.child("message_date").getValue();

            String type = null;

            if (dataSnapshot.hasChild("message_type")) {

                type = (String) dataSnapshot.child("message_type").getValue();
            }

            ChatMessageItem chatMessageItem = new ChatMessageItem();
            chatMessageItem.setMessageText(message);
            chatMessageItem.setDateSend(date);

            // Messages from this user are marked outgoing; all others keep the item's default.
            if (senderId.equals(currentId)) {
                chatMessageItem.setOutgoing(true);
            }

            if (type != null && type.equals("1")) {

                String url = (String) dataSnapshot.child("gif_url").getValue();
                chatMessageItem.setGifUrl(url);
            }

            chatMessageItems.add(chatMessageItem);

            chatsListAdapter.notifyDataSetChanged();

            messageIds.add(dataSnapshot.getKey());
        }

    }

    // Room id is the two user ids sorted and joined, so both sides get the same one
    public String getChatId() {

        List<String> ids = new ArrayList<>();
        ids.add(opponentId);
        ids.add(currentId);

        Collections.sort(ids);

        // For example, the ids "u9" and "u2" sort to "u2_u9" on both devices, whichever side opens
        // the chat.
        return ids.get(0) + "_" + ids.get(1);
    }

    /**
     * For type "0", message is the text body. For type "1", message is the GIF URL and is stored
     * as gif_url, while the message text and the room summaries read "Gif".
     */
    public void sendMessage(final String message, String type) {

        ChatMessageItem chatMessageItem = new ChatMessageItem();

        chatMessageItem.setSenderId(currentId);
        chatMessageItem.setMessageText(type.equals("0") ? message : "Gif");

        chatMessageItem.setType(type);
        chatMessageItem.setReceiverId(opponentId);

        if (type.equals("1")) {
            chatMessageItem.setGifUrl(message);
        }

        // The same summary goes to both users' state nodes. unread "0" marks it as new until the
        // receiver's readMsgListener sets their copy to "1", and the date is filled in by the
        // server clock.
        Map<String, Object> roomState = new HashMap<>();
        roomState.put("sender_id", chatMessageItem.getSenderId());
        roomState.put("last_message", chatMessageItem.getMessageText());
        roomState.put("date", ServerValue.TIMESTAMP);
        roomState.put("unread", "0");

        Map<String, Object> childUpdates = new HashMap<>();

        DatabaseReference dbrMessagesList = FirebaseDatabase.getInstance().getReference().child("users_room").child(chatId);
        // push() only makes a unique, time-ordered key on the client; nothing is written until
        // updateChildren runs.
        String messageKey = dbrMessagesList.push().getKey();

        childUpdates.put("/users_room/" + chatId + "/" + messageKey, chatMessageItem.toMap());
        childUpdates.put("/users_room_state/" + currentId + "/" + opponentId, roomState);
        childUpdates.put("/users_room_state/" + opponentId + "/" + currentId, roomState);

        // One multi-path updateChildren writes the message and both state nodes together, so all
        // three paths change or none do; sendPush follows once the write completes.
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                sendPush();
            }
        });
    }

    private void sendPush() {

        ApiService apiService = ApiService.getInstance();

        apiService.sendPush(UserAccount.getInstance().getAccessToken(), opponentId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    /**
     * Also called with null from fetchUser when the opponent cannot be loaded; like onBackPressed,
     * it makes sure MainActivity exists before finishing.
     */
    public void closeScreenClick(View view) {

        checkMainActivityState();
        finish();
    }

    public void sendMessageClick(View v) {

        // Nothing can be sent before the opponent is loaded.
        if (user == null) return;

        if (user.isCanMessage()) {

            String message = messageTextView.getText().toString();

            // Text made only of whitespace is not sent, and the field is cleared only after a
            // send.
            if (!message.trim().isEmpty() && !message.isEmpty()) {

                sendMessage(message, "0");
                messageTextView.setText("");
            }

        } else {

            showNotifyDialog();
        }


    }

    private void showNotifyDialog() {

        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getString(R.string.verification));
        dialog.setText(getString(R.string.sorry_restrictions));
        dialog.setIconRes(R.drawable.kafe_logo);
        dialog.setNotification(true);

        dialog.setOnButtonClicked(new OnButtonClicked() {
            @Override
            public void onButtonClicked(int button) {

                // Any button on the dialog finishes the chat, so the screen does not stay open
                // after the restriction is shown.
                finish();
            }
        });

        dialog.setNotification(true);
        dialog.show(getSupportFragmentManager(), "Show");
    }

    /**
     * Called from OkHttp threads, so it posts to the UI thread; because it is posted after the
     * list change in the callbacks, runOnUiThread's queue runs it after that change.
     */
    private void updateGifData(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(gifItems.size() > 0){

                    recyclerView.setVisibility(View.VISIBLE);
                }

                gifAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reuses GIFs stored in LitePal, and falls back to the trending list when none are stored.
     */
    public void loadOldGifs() {

        DataSupport.findAllAsync(GifItem.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> t) {

                if (t.size() > 0) {

                    gifItems.addAll((Collection<? extends GifItem>) t);

                    updateGifData();

                } else {

                    loadTrendingGifs();
                }
            }
        });

    }

    public void loadGifsClick(View view) {

        searchGifs(gifTextView.getText().toString());
    }

    private void searchGifs(String word){

        // Empty text does nothing; gifItems is replaced only on a successful, parsable response,
        // and failures keep the previous results.
        if(!word.isEmpty()){

            ApiService apiService = ApiService.getInstance();

            apiService.getGifs(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String strResponse = response.body().string();

                    if (response.isSuccessful()) {

                        try {

                            List<GifItem> gifs = JSONParser.parseGifItems(strResponse);

                            // The adapter's list changes on the UI thread only, where it lays out.
                            runOnUiThread(() -> {
                                gifItems.clear();
                                gifItems.addAll(gifs);
                            });

                            updateGifData();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            }, word);
        }
    }

    private void loadTrendingGifs(){

        // The list is emptied at once and refilled only when a successful response arrives.
        gifItems.clear();

        ApiService apiService = ApiService.getInstance();

        apiService.getTrendingGifs(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                final String strResponse = response.body().string();

                if (response.isSuccessful()) {

                    try {

                        List<GifItem> gifs = JSONParser.parseGifItems(strResponse);

                        runOnUiThread(() -> gifItems.addAll(gifs));

                        updateGifData();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }

    /**
     * Swaps the input panel for the GIF panel and starts loading trending GIFs.
     */
    public void showGifPanelClick(View view) {

        messagePanel.setVisibility(View.GONE);
        gifPanel.setVisibility(View.VISIBLE);

        loadTrendingGifs();
    }

    public void closeGifPanelClick(View view) {

        messagePanel.setVisibility(View.VISIBLE);

        // The results and the search text are emptied before the panel hides. Clearing the text
        // fires the watcher with length 0, which is even, but searchGifs ignores empty text.
        gifItems.clear();

        gifTextView.setText("");

        gifAdapter.notifyDataSetChanged();

        gifPanel.setVisibility(View.GONE);
    }

    private void scrollDown() {

        // The size check keeps an empty list from being scrolled to position -1.
        if (chatMessageItems.size() > 0) {

            listView.smoothScrollToPosition(chatsListAdapter.getCount() - 1);
        }
    }

    private void checkMainActivityState() {

        // When MainActivity is not running, it is started with TYPE set to "message" before this
        // screen finishes, so leaving the chat lands there.
        if (!MainActivity.isActivityExist) {

            Bundle bundle = new Bundle();
            bundle.putString(NOTIFICATION_TYPE, "message");

            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.putExtras(bundle);

            startActivity(mainActivityIntent);
        }
    }

    @Override
    public void onBackPressed() {

        checkMainActivityState();
        finish();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The static id is cleared, and both Firebase listeners are detached through queries built
        // exactly as in connectToChat and checkReadMessages.
        currentOpponentId = null;

        FirebaseDatabase.getInstance().getReference().child("users_room").child(chatId)
                .orderByChild("message_date").limitToLast(15).removeEventListener(valueEventListener);

        FirebaseDatabase.getInstance().getReference().child("users_room_state")
                .child(UserAccount.getInstance().getId()).child(opponentId).removeEventListener(readMsgListener);
    }
}
