package com.dalrolio.utils;

/**
 * The app's id and key, set by ElexPay.initialize, and the user, set by ElexPay.login.
 */
public class ElexSystem {
	private static String sUserId = "";
	private static String sAppId = "";
	private static String sAppKey = "";

	public static String getUserId() {
		return sUserId;
	}

	public static void setUserId(String userId) {
		sUserId = userId;
	}

	public static String getAppId() {
		return sAppId;
	}

	public static void setAppId(String appId) {
		sAppId = appId;
	}

	public static String getAppKey() {
		return sAppKey;
	}

	public static void setAppKey(String appKey) {
		sAppKey = appKey;
	}
}
