/*
 * Builds the results handed to the game as JSON strings; the private constructor means the only
 * codes are the success, fail and cancel of the three factories.
 */
package com.dalrolio.pay.client.entity;

import com.dalrolio.pay.client.channel.ChannelConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase result for the game: a ChannelConfig.PAYRESULTCODE_* code and a message.
 */
public class PayClientResult {
	private final int mCode;
	private final String mMessage;

	private PayClientResult(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public static PayClientResult getPayResultSuceess() {
		return new PayClientResult(ChannelConfig.PAYRESULTCODE_SUCCESS, "success");
	}

	public static PayClientResult getPayResultFail(String msg) {
		return new PayClientResult(ChannelConfig.PAYRESULTCODE_FAIL, msg);
	}

	public static PayClientResult getPayResultCancel() {
		return new PayClientResult(ChannelConfig.PAYRESULTCODE_CANCEL, "cancel");
	}

	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", mCode);
			jsonObject.put("message", mMessage);
		} catch (JSONException e) {
			// A put error is only printed, so the returned string may lack fields. A null message
			// from getPayResultFail leaves the "message" key out, as JSONObject.put removes a key
			// for null.
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
