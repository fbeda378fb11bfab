package com.dalrolio.pay.client.channel.googleiabilling.util;

/**
 * The outcome of an in-app billing operation: a response code of the billing service (0 is OK),
 * or one of IabHelper's own IABHELPER_* codes, and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/** The user canceled the purchase screen. */
	public boolean isCancel() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || mResponse == IabHelper.IABHELPER_USER_CANCELLED;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
