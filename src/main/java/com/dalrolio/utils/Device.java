package com.dalrolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id of this device: made once for a channel, kept in the app's preferences, and the
 * same on every later call.
 */
public class Device {
	public static String getUid(Context context, int channelCode) {
		SharedPreferences prefs = context.getSharedPreferences("ElexDevice", Context.MODE_PRIVATE);
		String key = "uid_" + channelCode;
		String uid = prefs.getString(key, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(key, uid).commit();
		}
		return uid;
	}
}
