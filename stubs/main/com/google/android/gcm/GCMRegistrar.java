package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client library and service (not served here). register issues an id
 * for the sender, stores it, and delivers it later, as GCM's registration result, to the app's
 * GCMIntentService.
 */
public final class GCMRegistrar {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
        if (context.getPackageManager() == null) {
            throw new UnsupportedOperationException("Device does not have package manager");
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void register(final Context context, String senderId) {
        final String regId = senderId.hashCode() + ":" + UUID.randomUUID();
        prefs(context).edit().putString("regId", regId).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(ACTION_REGISTRATION)
                        .setClassName(context, "com.google.android.gcm.GCMIntentService")
                        .putExtra(EXTRA_REGISTRATION_ID, regId));
            }
        });
    }
}
