/*
 * Shows one conversation as a list of message bubbles, placing each message on the outgoing or
 * incoming side, as text or as a GIF, with a day header above the first message of each day.
 * getView inflates a row once and caches its views in a ViewHolder stored as the row's tag.
 * showMessage then fills every field on every bind, since a row may move between outgoing and
 * incoming messages. Whether an avatar or a day header shows depends on the message just before,
 * so the list is read in display order. Avatar taps are forwarded to a listener set with
 * setUserClickListener.
 */
package com.galbeto.kafe.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galbeto.kafe.Models.ChatMessageItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Utils.DateUtils;

import java.util.List;

public class ChatMessagesAdapter extends BaseAdapter implements View.OnClickListener {

    private List<ChatMessageItem> chatMessageItems;
    private Context mContext;
    private Activity activity;
    private String userId;
    private String opponentImageUrl;
    private int cleanColor;
    private int outgoingColor;
    private int incomingColor;
    private View.OnClickListener userClickListener;

    /**
     * Colors are resolved once here; cleanColor is the transparent background put behind GIF
     * messages.
     */
    public ChatMessagesAdapter(List<ChatMessageItem> chatMessageItems, String userId, Activity activity, Context mContext) {
        this.chatMessageItems = chatMessageItems;
        this.mContext = mContext;
        this.activity = activity;
        this.userId = userId;
        cleanColor = ContextCompat.getColor(mContext, android.R.color.transparent);
        outgoingColor = ContextCompat.getColor(mContext, R.color.outgoing_message_color);
        incomingColor = ContextCompat.getColor(mContext, R.color.incoming_message_color);
    }

    @Override
    public int getCount() {
        return chatMessageItems.size();
    }

    @Override
    public ChatMessageItem getItem(int position) {
        return chatMessageItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The inflater comes from the activity, while the image loads below use mContext.
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.chat_message_item, parent, false);
            holder = new ViewHolder();
            holder.incomingLayout = convertView.findViewById(R.id.incomingMessageLayout);
            holder.outgoingLayout = convertView.findViewById(R.id.outgoingMessageLayout);
            holder.incomingAvatar = convertView.findViewById(R.id.incomingAvatar);
            holder.messageTextIncoming = convertView.findViewById(R.id.msgTextInc);
            holder.messageTextOutgoing = convertView.findViewById(R.id.msgTextOut);
            holder.messageDateIncoming = convertView.findViewById(R.id.tvIncomeDate);
            holder.messageDateOutgoing = convertView.findViewById(R.id.tvOutgoingDate);
            holder.messageStatus = convertView.findViewById(R.id.tvMesStatus);
            holder.outgoingMessageHolder = convertView.findViewById(R.id.outgoingMessageHolder);
            holder.incomingMessageHolder = convertView.findViewById(R.id.incomingTextHolder);
            holder.incomingGifView = convertView.findViewById(R.id.incomingGifView);
            holder.outgoingGifView = convertView.findViewById(R.id.outgouingGifView);
            holder.dateHeaderLayout = convertView.findViewById(R.id.layoutDateHeader);
            holder.dateHeaderText = convertView.findViewById(R.id.tvDateHeader);
            // Caching the looked-up views on the row spares a findViewById pass on each rebind.
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();
        showMessage(holder, position);
        return convertView;
    }

    private void showMessage(ViewHolder holder, int position) {
        ChatMessageItem chatMessageItem = chatMessageItems.get(position);
        // The avatar shows only on the first of a run of messages from the same side, e.g. three
        // incoming messages in a row show it on the first only.
        boolean showAvatar = true;

        if (position > 0) {
            ChatMessageItem previousItem = chatMessageItems.get(position - 1);
            if (previousItem.isOutgoing() == chatMessageItem.isOutgoing())
                showAvatar = false;
        }

        if (chatMessageItem.isOutgoing()) {
            holder.incomingLayout.setVisibility(View.GONE);
            holder.outgoingLayout.setVisibility(View.VISIBLE);
            holder.messageTextOutgoing.setText(chatMessageItem.getMessageText());
            holder.messageDateOutgoing.setText(DateUtils.getFormattedDateInHours(chatMessageItem.getDateSend()));
            // The "Sent" status appears only under an outgoing message that is last in the list.
            holder.messageStatus.setVisibility(position == chatMessageItems.size() - 1 ? View.VISIBLE : View.GONE);
            holder.messageStatus.setText("Sent");
            // A null GIF URL means a text message; both views and the background are set in each
            // branch so a recycled row does not keep the previous message's mode.
            if (chatMessageItem.getGifUrl() == null) {
                holder.messageTextOutgoing.setVisibility(View.VISIBLE);
                holder.outgoingGifView.setVisibility(View.GONE);
                holder.outgoingMessageHolder.setBackgroundResource(R.drawable.outgoing_message_bg);
            } else {
                holder.outgoingGifView.setVisibility(View.VISIBLE);
                holder.messageTextOutgoing.setVisibility(View.GONE);
                Glide.with(mContext)
                        .asGif()
                        .load(chatMessageItem.getGifUrl())
                        .into(holder.outgoingGifView);
                holder.outgoingMessageHolder.setBackgroundColor(cleanColor);
            }
        } else {
            holder.incomingLayout.setVisibility(View.VISIBLE);
            holder.outgoingLayout.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the avatar's space, so grouped messages stay
            // aligned with the first one.
            holder.incomingAvatar.setVisibility(showAvatar ? View.VISIBLE : View.INVISIBLE);
            holder.messageTextIncoming.setText(chatMessageItem.getMessageText());
            holder.messageDateIncoming.setText(DateUtils.getFormattedDateInHours(chatMessageItem.getDateSend()));
            // With no opponent image URL set, the placeholder drawable is loaded instead, cropped
            // to a circle.
            Glide.with(mContext)
                    .asBitmap()
                    .load(opponentImageUrl == null ? R.drawable.placeholder : opponentImageUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.incomingAvatar);
            if (chatMessageItem.getGifUrl() == null) {
                holder.messageTextIncoming.setVisibility(View.VISIBLE);
                holder.incomingGifView.setVisibility(View.GONE);
                holder.incomingMessageHolder.setBackgroundResource(R.drawable.incoming_message_bg);
            } else {
                holder.incomingMessageHolder.setBackgroundColor(cleanColor);
                holder.incomingGifView.setVisibility(View.VISIBLE);
                holder.messageTextIncoming.setVisibility(View.GONE);
                Glide.with(mContext)
                        .asGif()
                        .load(chatMessageItem.getGifUrl())
                        .into(holder.incomingGifView);
            }

        }

        // The adapter itself takes avatar taps and passes them on in onClick.
        holder.incomingAvatar.setOnClickListener(this);
        showDateHeader(holder, position);
    }

    /**
     * The header text is always filled; the header shows at position 0 and wherever the DateUtils
     * day number differs from the previous message's, and is hidden otherwise.
     */
    private void showDateHeader(ViewHolder holder, int position) {
        ChatMessageItem chatMessageItem = chatMessageItems.get(position);
        holder.dateHeaderText.setText(DateUtils.getFormattedDateInDays(chatMessageItem.getDateSend()));
        if (position > 0) {
            int messageDate = DateUtils.getDayNumber(chatMessageItems.get(position).getDateSend());
            ChatMessageItem previousItem = chatMessageItems.get(position - 1);
            int previousMessageDate = DateUtils.getDayNumber(previousItem.getDateSend());
            if (messageDate != previousMessageDate)
                holder.dateHeaderLayout.setVisibility(View.VISIBLE);
            else
                holder.dateHeaderLayout.setVisibility(View.GONE);
        } else
            holder.dateHeaderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Does not redraw; rows bound earlier keep the old avatar until they are bound again.
     */
    public void setOpponentImageUrl(String opponentImageUrl) {
        this.opponentImageUrl = opponentImageUrl;
    }

    /**
     * The view passed on is the tapped avatar; with no listener set the tap is ignored.
     */
    @Override
    public void onClick(View v) {
        if (userClickListener != null)
            userClickListener.onClick(v);
    }

    public void setUserClickListener(View.OnClickListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    /**
     * Holds a row's views after one lookup; each row carries both an incoming and an outgoing
     * layout, and one of them is hidden per message.
     */
    static class ViewHolder {
        public ImageView incomingAvatar;
        public LinearLayout incomingLayout;
        public LinearLayout outgoingLayout;
        public TextView messageTextIncoming;
        public TextView messageTextOutgoing;
        public TextView messageDateIncoming;
        public TextView messageDateOutgoing;
        public TextView messageStatus;
        public LinearLayout outgoingMessageHolder;
        public LinearLayout incomingMessageHolder;
        public ImageView incomingGifView;
        public ImageView outgoingGifView;
        public LinearLayout dateHeaderLayout;
        public TextView dateHeaderText;
    }
}
