/*
 * Hooks Crashlytics crash reporting, for both Java and NDK crashes, into the SDKManager adapter
 * lifecycle. Only onCreate does any work, starting Fabric with both kits. The other lifecycle
 * hooks do nothing, and handleResult never claims an activity result. The shared instance is
 * created lazily by getInstance without locking.
 */
package com.im30.SDK;

import android.app.Activity;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.im30.bok.SDKManager;

import io.fabric.sdk.android.Fabric;

public class FabricManager implements SDKManager.SDKAdapter{
	static FabricManager _instance = null;
	public void onDestroy(Activity context) {}

	public void onResume(Activity context) {}

	public void onPause(Activity context) {}

	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onCreate(Activity context) {
		Fabric.with(context, new Crashlytics(), new CrashlyticsNdk());
	}
	
	public FabricManager(){}
	public static FabricManager getInstance() {
		if (_instance == null) {
			_instance = new FabricManager();
		}

		return _instance;
	}
}
