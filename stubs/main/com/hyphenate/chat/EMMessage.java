/*
 * Holds a voice message's fields for EMClient, which sets its id, sender, direction and status.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;

/** Replacement of the Hyphenate chat SDK (not served here): a message with a voice body. */
public class EMMessage {
    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    String msgId = "";
    String from = "";
    final String to;
    long msgTime = System.currentTimeMillis();
    final EMVoiceMessageBody body;
    Direct direct = Direct.SEND;
    Status status = Status.CREATE;
    ChatType chatType = ChatType.Chat;
    final Map<String, String> attributes = new HashMap<>();
    EMCallBack statusCallback;

    EMMessage(String to, EMVoiceMessageBody body) {
        this.to = to;
        this.body = body;
    }

    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        return new EMMessage(to, new EMVoiceMessageBody(filePath, timeLength));
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Throws IllegalArgumentException for a missing attribute, where the Hyphenate SDK throws its
     * checked HyphenateException.
     */
    public String getStringAttribute(String name) {
        if (!attributes.containsKey(name)) {
            throw new IllegalArgumentException("attribute " + name + " not found");
        }
        return attributes.get(name);
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        statusCallback = callback;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public EMFileMessageBody getBody() {
        return body;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }
}
