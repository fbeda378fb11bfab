package com.hyphenate;

/** Replacement of the Hyphenate chat SDK (not served here): the result of an operation with a value. */
public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int error, String errorMsg);
}
