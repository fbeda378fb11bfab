/*
 * Holds one purchase request, with product, item, pay-server order id, user id and subscription
 * flag, and is Parcelable so it can travel inside an Intent. The private Parcel constructor reads
 * the fields in the order writeToParcel writes them.
 */
package com.dalrolio.pay.client.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One purchase request. Channel.doPay hands it to PayActivity as the "PayInfo" extra.
 */
public class PayInfo implements Parcelable {
	private String productId;
	private String itemId;
	private String payServerOrderId;
	private String uid;
	private boolean subscribe = false;

	public PayInfo() {
	}

	/**
	 * Must read the same types in the same order as writeToParcel; a field added to one side only
	 * shifts every later field.
	 */
	private PayInfo(Parcel in) {
		productId = in.readString();
		itemId = in.readString();
		payServerOrderId = in.readString();
		uid = in.readString();
		// The boolean travels as an int, 1 for true and 0 for false; any non-zero value reads as
		// true.
		subscribe = in.readInt() != 0;
	}

	public static final Creator<PayInfo> CREATOR = new Creator<PayInfo>() {
		@Override
		public PayInfo createFromParcel(Parcel in) {
			return new PayInfo(in);
		}

		@Override
		public PayInfo[] newArray(int size) {
			return new PayInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(productId);
		dest.writeString(itemId);
		dest.writeString(payServerOrderId);
		dest.writeString(uid);
		dest.writeInt(subscribe ? 1 : 0);
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getPayServerOrderId() {
		return payServerOrderId;
	}

	public void setPayServerOrderId(String payServerOrderId) {
		this.payServerOrderId = payServerOrderId;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}
}
