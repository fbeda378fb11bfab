package com.hyphenate.chat;

/** Replacement of the Hyphenate chat SDK (not served here): client options. */
public class EMOptions {
    /** The replacement never logs in by itself, whatever this says. */
    public void setAutoLogin(boolean autoLogin) {
    }
}
