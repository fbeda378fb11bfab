/*
 * Process-wide holder of push state: initialize keeps the context and starts GCMAsyncTask, and the
 * registration id arrives later through onPushRegistSuccess, which GCMIntentService calls.
 */
package com.dalrolio.push.client;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMAsyncTask;

/**
 * The push client: initialize starts GCM registration, and the registration id comes back
 * through onPushRegistSuccess.
 */
public class NotifyManager {
	private static NotifyManager sInstance = null;

	private Context mContext = null;
	/**
	 * Empty until onPushRegistSuccess, the only place that sets it.
	 */
	private String mRegId = "";

	public static NotifyManager getsInstance() {
		if (sInstance == null) {
			sInstance = new NotifyManager();
		}
		return sInstance;
	}

	public void initialize(Context context) {
		mContext = context;
		new GCMAsyncTask().execute();
	}

	public Context getContext() {
		return mContext;
	}

	public void onPushRegistSuccess(String regId) {
		mRegId = regId;
		Log.i("NotifyManager", "onPushRegistSuccess regId: " + mRegId);
	}
}
