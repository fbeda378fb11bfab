package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dalrolio.push.client.NotifyManager;

/**
 * Receives GCM's registration result for the app and hands the new id to NotifyManager.
 */
public class GCMIntentService extends IntentService {
	private static String sSenderId = "";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	/** Sets the sender that the registration is made for, before GCMRegistrar.register. */
	public static void safeSetSenderId(String senderId) {
		sSenderId = senderId;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()) && regId != null) {
			Log.d("GCMIntentService", "registered for sender " + sSenderId);
			NotifyManager.getsInstance().onPushRegistSuccess(regId);
		}
	}
}
