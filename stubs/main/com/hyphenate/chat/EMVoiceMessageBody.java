package com.hyphenate.chat;

/** Replacement of the Hyphenate chat SDK (not served here): a voice clip and its length in seconds. */
public class EMVoiceMessageBody extends EMFileMessageBody {
    final int length;

    EMVoiceMessageBody(String localUrl, int length) {
        super(localUrl);
        this.length = length;
    }
}
