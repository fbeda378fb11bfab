/*
 * Forwards each broadcast it receives to one listener without looking at the intent, so which
 * broadcasts arrive depends only on the filter it is registered with.
 */
package com.dalrolio.pay.client.channel.googleiabilling.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes Google Play's com.android.vending.billing.PURCHASES_UPDATED broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A receiver built with a null listener ignores broadcasts instead of throwing.
		if (mListener != null) {
			mListener.receivedBroadcast();
		}
	}
}
