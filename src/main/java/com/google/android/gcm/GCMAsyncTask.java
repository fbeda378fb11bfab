/*
 * Runs GCM push registration off the main thread, taking the context from the NotifyManager
 * singleton and ignoring the Activity arguments. It first sets the sender ID on GCMIntentService
 * and checks device support. If an ID is already stored it is reported to NotifyManager at once;
 * otherwise a new registration is started. Any failure is logged and swallowed, so the task always
 * finishes with a null result.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalrolio.push.client.NotifyManager;
import com.dalrolio.utils.ElexLog;

public class GCMAsyncTask extends AsyncTask<Activity, Void, Void> {



	@Override
	protected Void doInBackground(Activity... params) {
		try {
			Context context = NotifyManager.getsInstance().getContext();
            String senderId = "YOUR_GCM_SENDER_ID";
            GCMIntentService.safeSetSenderId(senderId);
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(context);
            final String regId = GCMRegistrar.getRegistrationId(context);
            // An empty stored ID means the device is not registered yet. In that branch this task
            // only starts registration and reports nothing itself.
            if (TextUtils.isEmpty(regId)){
            	GCMRegistrar.register(context, senderId);
            } else {
            	NotifyManager.getsInstance().onPushRegistSuccess(regId);
            }
        }catch (UnsupportedOperationException e){
            ElexLog.e("GCMAsyncTask UnsupportedOperationException",e);
    	} catch (Exception e) {
            ElexLog.e("GCMAsyncTask Exception",e);
		}
		return null;
	}

}
