package com.dalrolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small key-value store in the app's files, for Channel's order cache.
 */
public class ElexCache {
	private final SharedPreferences mPrefs;

	private ElexCache(Context context) {
		mPrefs = context.getSharedPreferences("ElexCache", Context.MODE_PRIVATE);
	}

	public static ElexCache get(Context context) {
		return new ElexCache(context);
	}

	public String getAsString(String key) {
		return mPrefs.getString(key, null);
	}

	public void put(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}
}
