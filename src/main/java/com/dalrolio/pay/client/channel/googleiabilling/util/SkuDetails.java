/*
 * Parses one entry of the billing service's DETAILS_LIST into product id, price, title and
 * description strings.
 */
package com.dalrolio.pay.client.channel.googleiabilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details from the billing service's JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// productId is required and throws JSONException when absent; the other fields fall back
		// to empty strings.
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
