package com.galbeto.kafe.Models;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * Summary of one chat room as kept under users_room_state/<own id>/<chatId>, stored locally with
 * one row per chatid. chatId is the other user's id; unread is "0" while the last message is
 * unread and "1" once read.
 */
public class ChatListItem extends DataSupport {

    private String chatId;
    private String senderId;
    private String messageText;
    private String unread;
    private long dateSend;

    /**
     * Selection state of the row in the chat list; not stored.
     */
    @Column(ignore = true)
    public boolean isSelected = false;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getUnread() {
        return unread;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }

    public long getDateSend() {
        return dateSend;
    }

    public void setDateSend(long dateSend) {
        this.dateSend = dateSend;
    }
}
