package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Fabric;

/** Stand-in for the Crashlytics kit (not served here): a crash reporter with nothing to report to. */
public class Crashlytics extends Fabric.Kit {
    @Override
    protected void onStart(Context context) {
    }
}
