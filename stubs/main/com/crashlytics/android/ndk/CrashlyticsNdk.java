package com.crashlytics.android.ndk;

import android.content.Context;

import io.fabric.sdk.android.Fabric;

/** Stand-in for the Crashlytics NDK kit (not served here): native crashes have nowhere to go. */
public class CrashlyticsNdk extends Fabric.Kit {
    @Override
    protected void onStart(Context context) {
    }
}
