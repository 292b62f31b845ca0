package com.galbeto.kafe.Models;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * One chat message. Stored in Firebase under users_room/<chatId>/<key> in the form toMap gives;
 * type is "0" for text and "1" for a GIF, whose URL is gifUrl.
 */
public class ChatMessageItem {

    private String senderId;
    private String receiverId;
    private String messageText;
    private String type;
    private String gifUrl;
    private long dateSend;
    private boolean outgoing = false;

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public Long getDateSend() {
        return dateSend;
    }

    public void setDateSend(long dateSend) {
        this.dateSend = dateSend;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    /**
     * The message as written to Firebase. The date is the server's time of the write.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("message_sender_id", senderId);
        map.put("message_receiver_id", receiverId);
        map.put("message_text", messageText);
        map.put("message_type", type);
        map.put("message_date", ServerValue.TIMESTAMP);
        if (gifUrl != null) {
            map.put("gif_url", gifUrl);
        }
        return map;
    }
}
