/*
 * Shows the user's chat list in a RecyclerView, one row per conversation with the other user's
 * avatar, name, location, last message, date and unread badge, and supports a multi-select mode.
 * Each row's user is looked up in the map by chat id, and the row position is stored as the view
 * tag so the click and long-click listeners can find the item. A tap opens ChatActivity for that
 * chat unless selection mode is on; a long tap starts selection mode, after which taps toggle
 * items, and clearing the last selection ends the mode. Selection lives in each ChatListItem's
 * isSelected flag, which getSelectedIds and getSelectedChats read back. Binding a row near the end
 * of a long enough list asks the LoadMoreListener for more chats until setAllDialogsLoaded(true).
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.LoadMoreListener;
import com.galbeto.kafe.Listeners.MessageMarkListener;
import com.galbeto.kafe.Models.ChatListItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Utils.DateUtils;
import com.galbeto.kafe.Views.ChatActivity;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The caller's list is held directly and indexed by adapter position throughout.
     */
    private ArrayList<ChatListItem> mDataset;
    /**
     * ChatItem ViewHolder static class
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView name;
        public TextView location;
        public TextView dateSend;
        public TextView unread;
        public ImageView icLoc;
        public ImageView avatar;
        public View mView;
        public LinearLayout icPremium;

        /**
         * Looks up the row's views once, so binding only sets their values.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            messageText = mView.findViewById(R.id.tvMessageText);
            name = mView.findViewById(R.id.tvName);
            location = mView.findViewById(R.id.tvLocation);
            dateSend = mView.findViewById(R.id.tvDate);
            avatar = mView.findViewById(R.id.circleImageView);
            unread = mView.findViewById(R.id.tvUnread);
            icLoc = mView.findViewById(R.id.icLoc);
            icPremium = mView.findViewById(R.id.imPremium);
        }
    }

    /**
     * Variables
     */
    private boolean isSelectionEnabled = false;
    /**
     * getItemViewType decides which of these types each position uses.
     */
    private static final int CHAT_VIEW_TYPE = 0;
    private static final int AD_VIEW_TYPE = 1;
    private LoadMoreListener loadMoreListener;
    /**
     * Once true, binding the trigger row no longer calls loadMore.
     */
    private boolean isAllDialogsLoaded = false;
    private MessageMarkListener messageMarkListener;
    private NativeExpressAdView nativeExpressAdView;
    /**
     * Chat ids added and removed by taps in selection mode.
     */
    private Set<String> selectedChats;
    private String currentUserId;
    private Context context;
    private Map<String, User> userMap;

    /**
     * Constructor
     *
     * @param dataSource - list of {@link ChatListItem}.
     * @param userList   - {@link Map} of users. Where key is user id and value is {@link User}
     * @param context
     */
    public ChatsListAdapter(ArrayList<ChatListItem> dataSource, Map<String, User> userList, Context context) {
        mDataset = dataSource;
        this.context = context;
        // The current user's id is read once here and compared with each last message's sender to
        // decide unread state.
        currentUserId = UserAccount.getInstance().getCurrentUser().getUserId();
        userMap = userList;
        selectedChats = new HashSet<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CHAT_VIEW_TYPE:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_item, parent, false);
                return new ViewHolder(v);
            case AD_VIEW_TYPE:
                View adLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_container, parent, false);
                // The ad row reuses EventAdapter's holder type around a native_ad_container
                // layout.
                return new EventAdapter.NativeExpressAdViewHolder(adLayoutView);
        }
        // Any other view type yields no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case CHAT_VIEW_TYPE: {
                ChatListItem chatListItem = mDataset.get(position);
                // isUnread is true only when the last message came from the other user and its unread
                // flag is still "0", i.e. not read yet ("1" once read). Rows where it is true get
                // the accent color and unread badge.
                boolean isUnread = !chatListItem.getSenderId().equals(currentUserId) && chatListItem.getUnread().equals("0");
                // The chat id serves as the other user's id, both here and as OPPONENT_ID when the
                // chat is opened; the map must hold a user for every chat id shown.
                User user = userMap.get(mDataset.get(position).getChatId());
                ViewHolder viewHolder = (ViewHolder) holder;
                // Messages the current user sent are prefixed, e.g. "See you" becomes "You: See
                // you".
                String messageText = !mDataset.get(position).getSenderId().equals(UserAccount.getInstance().getCurrentUser().getUserId()) ? mDataset.get(position).getMessageText() : "You: " + mDataset.get(position).getMessageText();
                viewHolder.messageText.setText(messageText);
                viewHolder.name.setText(user.getName());
                // The comma is added only when the city is non-empty, e.g. "Rome" and "Italy" give
                // "Rome, Italy", and an empty city gives just "Italy".
                viewHolder.location.setText(user.getCity() + (user.getCity() != null && !user.getCity().isEmpty() ? ", " : "") + user.getCountry());
                viewHolder.dateSend.setText(DateUtils.getFormattedDate(mDataset.get(position).getDateSend()));
                // The premium badge shows only when the status is exactly "premium"; a null status
                // hides it.
                viewHolder.icPremium.setVisibility(user.getUserStatus() != null && user.getUserStatus().equals("premium") ? View.VISIBLE : View.GONE);
                RequestOptions options = new RequestOptions();
                options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                options.apply(RequestOptions.circleCropTransform());
                // Clearing first stops a load started for the row's previous user from landing on
                // this row.
                Glide.with(context).clear(viewHolder.avatar);
                if (user.getProfileImage() != null && !user.getProfileImage().isEmpty())
                    Glide.with(context)
                            .asBitmap()
                            .load(user.getProfileImage())
                            .apply(options)
                            .into(viewHolder.avatar);
                else
                    Glide.with(context)
                            .asDrawable()
                            .load(R.drawable.placeholder)
                            .apply(options)
                            .into(viewHolder.avatar);
                if (isUnread) {
                    viewHolder.messageText.setTextColor(Color.parseColor("#E8002A"));
                    viewHolder.unread.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.unread.setVisibility(View.GONE);
                    viewHolder.messageText.setTextColor(ContextCompat.getColor(context, R.color.text_color_secondary));
                }
                // The row background follows the item flag, so the selection look survives
                // recycling and redraws.
                if (chatListItem.isSelected) {
                    viewHolder.mView.setBackgroundColor(ContextCompat.getColor(context, R.color.heading_text_color));
                } else {
                    viewHolder.mView.setBackgroundColor(Color.TRANSPARENT);
                }
                // Location and its icon depend on the city only; a row with a country but no city
                // hides both while keeping their space.
                viewHolder.icLoc.setVisibility(user.getCity() == null || user.getCity().isEmpty() ? View.INVISIBLE : View.VISIBLE);
                viewHolder.location.setVisibility(user.getCity() == null || user.getCity().isEmpty() ? View.INVISIBLE : View.VISIBLE);

                // onClick and the long-click listener read this position tag to find the item.
                viewHolder.itemView.setTag(position);
                viewHolder.itemView.setOnClickListener(this);
                viewHolder.itemView.setOnLongClickListener(onLongClickListener);
                // With 20 chats, for example, binding position 17 asks for more; lists under 10
                // chats never do.
                if (isLastPosition(position) && !isAllDialogsLoaded && loadMoreListener != null)
                    loadMoreListener.loadMore();
            }
            break;
            case AD_VIEW_TYPE: {
                if (nativeExpressAdView != null) {
                    EventAdapter.NativeExpressAdViewHolder nativeAdViewHolder = (EventAdapter.NativeExpressAdViewHolder) holder;
                    // Remove layouts from list
                    ViewGroup layoutView = (ViewGroup) nativeAdViewHolder.itemView;
                    // Clears whatever the container held before the single shared ad view is
                    // placed in it.
                    layoutView.removeAllViews();
                    // Remove attached ad's view from parent layout and add to layout from the view holder
                    if (nativeExpressAdView.getParent() != null)
                        ((ViewGroup) nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
                    layoutView.addView(nativeExpressAdView);
                }
            }
            break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is reported as a chat row.
        return CHAT_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Set chat ad to the chats recycler view
     *
     * @param nativeExpressAdView - instance of {@link NativeExpressAdView}
     */
    public void setNativeExpressAdView(NativeExpressAdView nativeExpressAdView) {
        this.nativeExpressAdView = nativeExpressAdView;
    }

    /**
     * Click listener
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder gives the item position.
        int pos = (int) v.getTag();
        ChatListItem chatListItem = mDataset.get(pos);
        if (!isSelectionEnabled) {
            Intent intent = new Intent(context, ChatActivity.class);
            Bundle b = new Bundle();
            // The chat id is passed to ChatActivity as the opponent's id.
            b.putString("OPPONENT_ID", mDataset.get(pos).getChatId());
            intent.putExtras(b);
            context.startActivity(intent);
            // The listener is told the chat was read after the activity has been started.
            if (messageMarkListener != null)
                messageMarkListener.onMessageRead(chatListItem.getChatId(), chatListItem);
        } else {
            // In selection mode a tap toggles the item and keeps selectedChats in step.
            if (chatListItem.isSelected) {
                chatListItem.isSelected = false;
                selectedChats.remove(chatListItem.getChatId());
            } else {
                chatListItem.isSelected = true;
                selectedChats.add(chatListItem.getChatId());
            }

            // Hide options button when all items were deselected
            if (isSelectionEmpty()) {
                disableSelection();
                UIComponentManager.getInstance().disableOptionsMode();
            }
            // Redraws all rows so background colors follow the new flags.
            notifyDataSetChanged();
        }
    }

    /**
     * Check if the position should trigger loading more items
     *
     * @param position - item position
     * @return - boolean
     */
    private boolean isLastPosition(int position) {
        // True only for the third item from the end, and only when the list holds at least 10
        // items; a size of 10 gives position 7.
        return position == mDataset.size() - 3 && mDataset.size() >= 10;
    }

    /**
     * Long click listener
     */
    public View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Uses the same position tag as onClick.
            int pos = (int) v.getTag();
            ChatListItem item = mDataset.get(pos);
            // Options mode is switched on even when this long tap deselects the item.
            UIComponentManager.getInstance().enableOptionsMode();
            // Set selected mode
            if (!item.isSelected) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }
            // From now on plain taps toggle selection instead of opening the chat.
            isSelectionEnabled = true;
            notifyDataSetChanged();
            // Consumed, so the click that would follow on release does not toggle the item back.
            return true;
        }
    };

    /**
     * Does nothing when selection mode is already off; otherwise clears every item flag, skipping
     * null entries, and redraws.
     */
    public void disableSelection() {
        if (isSelectionEnabled) {
            isSelectionEnabled = false;
            for (ChatListItem item : mDataset) {
                if (item != null)
                    item.isSelected = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Check if no item is selected
     *
     * @return - boolean
     */
    private boolean isSelectionEmpty() {
        // Scans the item flags across the whole list, so items picked by long tap count too, not
        // just those in selectedChats.
        boolean state = true;
        for (ChatListItem item : mDataset) {
            if (item.isSelected) {
                state = false;
            }
        }
        return state;
    }

    /**
     * Reads item flags, not selectedChats, so items picked by long tap are included; ids come in
     * list order.
     */
    public List<String> getSelectedIds() {
        List<String> selectedIds = new ArrayList<>();
        for (ChatListItem item : mDataset) {
            if (item != null && item.isSelected) {
                selectedIds.add(item.getChatId());
            }
        }
        return selectedIds;
    }

    /**
     * Same scan as getSelectedIds, but returns the items themselves.
     */
    public List<ChatListItem> getSelectedChats() {
        List<ChatListItem> selectedChats = new ArrayList<>();
        for (ChatListItem item : mDataset) {
            if (item != null && item.isSelected) {
                selectedChats.add(item);
            }
        }
        return selectedChats;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Set to true once there are no more chats to fetch, which stops further loadMore calls.
     */
    public void setAllDialogsLoaded(boolean allLoaded) {
        isAllDialogsLoaded = allLoaded;
    }

    /**
     * This listener receives onMessageRead when a chat row is tapped outside selection mode.
     */
    public void setMessageMarkListener(MessageMarkListener listener){
        this.messageMarkListener = listener;
    }
}
