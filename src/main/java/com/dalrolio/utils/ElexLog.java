package com.dalrolio.utils;

import android.util.Log;

/**
 * The pay SDK's log: d lines only in debug mode (ElexPay.setDebugMode), e lines always.
 */
public class ElexLog {
	private static final String TAG = "ElexPay";
	private static boolean sDebug = false;

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void d(String msg) {
		if (sDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
