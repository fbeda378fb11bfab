package com.hyphenate.chat;

/** Replacement of the Hyphenate chat SDK (not served here): client options. */
public class EMOptions {
    boolean autoLogin = true;

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
