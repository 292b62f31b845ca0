package com.galbeto.kafe.Listeners;

import com.galbeto.kafe.Models.ChatListItem;

/**
 * Callback interface that takes another user's id and a ChatListItem in onMessageRead.
 */
public interface MessageMarkListener {
    void onMessageRead(String otherUserId, ChatListItem chatsItem);
}
