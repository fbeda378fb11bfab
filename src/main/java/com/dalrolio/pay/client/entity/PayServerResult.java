package com.dalrolio.pay.client.entity;

/**
 * The pay server's code (0 is success) and message.
 */
public class PayServerResult {
	private final int mCode;
	private final String mMessage;

	public PayServerResult(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
