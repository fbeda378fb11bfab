package com.hyphenate.chat;

/** Replacement of the Hyphenate chat SDK (not served here): a chat room. */
public class EMChatRoom {
    private final String id;

    EMChatRoom(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
