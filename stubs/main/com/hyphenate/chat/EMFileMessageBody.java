package com.hyphenate.chat;

/** Replacement of the Hyphenate chat SDK (not served here): a message's file, local and on the server. */
public class EMFileMessageBody {
    public enum EMDownloadStatus { DOWNLOADING, SUCCESSED, FAILED, PENDING }

    String localUrl;
    String remoteUrl;
    EMDownloadStatus downloadStatus = EMDownloadStatus.PENDING;

    EMFileMessageBody(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public EMDownloadStatus downloadStatus() {
        return downloadStatus;
    }
}
