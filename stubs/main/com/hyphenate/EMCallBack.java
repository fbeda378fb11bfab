package com.hyphenate;

/** Replacement of the Hyphenate chat SDK (not served here): the result of an operation. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
