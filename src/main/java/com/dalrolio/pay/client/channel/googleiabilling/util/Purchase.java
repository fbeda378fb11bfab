/*
 * Parses one purchase JSON from the billing service into the fields IabHelper and its callers use,
 * keeping the raw JSON and signature for verification or forwarding.
 */
package com.dalrolio.pay.client.channel.googleiabilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and that data's signature. A
 * subscription's data carries "autoRenewing".
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;
	private final boolean mIsSubscribe;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		// Stores an empty signature.
		this(jsonPurchaseInfo, "");
	}

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Only malformed JSON throws; a missing productId, developerPayload or purchaseToken
		// becomes an empty string through optString.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// Only the key's presence counts: {"autoRenewing":false} still marks a subscription, which
		// consumeAsync then refuses.
		mIsSubscribe = o.has("autoRenewing");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}

	public boolean getIsSubscribe() {
		return mIsSubscribe;
	}
}
