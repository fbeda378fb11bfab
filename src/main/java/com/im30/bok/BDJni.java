/*
 * Static bridge between the game's native code and Java-side services. The native methods deliver
 * purchase, item list, share and voice chat results to native code. The Java methods reach the
 * running BDActivity, PayServiceAdapter, Device and the Hyphenate singleton. Any method that uses
 * BDActivity.getInstance needs the activity's onCreate to have run first. The only state kept here
 * is the current user id.
 */
package com.im30.bok;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.dalrolio.pay.client.channel.ChannelConfig;
import com.dalrolio.utils.Device;
import com.im30.SDK.Hyphenate;
import com.im30.SDK.PayServiceAdapter;

import java.util.List;

public class BDJni {

    /**
     * Stays the empty string until setUserId is called; getUserId returns it unchanged.
     */
    static String mUserId = "";

    public static void killGame() {
        // Finishing the activity leads to BDActivity.onDestroy, which kills the process.
        BDActivity.getInstance().finish();
	}
	
	public static String getVersion(){
		Activity activity = BDActivity.getInstance();
		String version = "UnknownVersion";
		try{
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// For example, versionName "1.2" and versionCode 34 give "1.2.34". Any exception,
			// including a null activity before onCreate, leaves "UnknownVersion".
			version = pInfo.versionName + "." + pInfo.versionCode;
		}
		catch (Exception e) {
			
		}
        return version;
	}

    public static String getDeviceId() {
        // Always passes the Google billing channel code, whatever store the game is running in.
        return Device.getUid(BDActivity.getInstance(), ChannelConfig.CHANNELCODE_GOOGLEIABILLING);
    }

    public static String getUserId() {
        return mUserId;
    }

    public static void setUserId(String userId) {
        mUserId = userId;
        // Each call also logs the user in to the payment service, so setting the same id twice
        // logs in twice.
        PayServiceAdapter.login(mUserId, "gold_0*gold_1*gold_2");
    }

    public static native void nativePurchaseCheck(String purchaseData, String signature);
    public static native void nativePurchaseCallback(String sku, String order);

    public static void requestPurchase(String productId) {
        // The product id is passed as both arguments.
        PayServiceAdapter.doPay(productId, productId);
    }

    public static void requestConsume(String purchaseData) {
    }

    public static native void nativeGetItemListCallback(List<String> saleList);

    public static void getItemListAsync() {
    }

    public static native void onFacebookShareCallback(final int errorCode, final String errorMsg);

    public static void facebookShare(String link, String title, String content) {
    }

    public static void facebookJumpToStore() {
    }

    /** 环信 */
    public static native void onHyphenateLogin(int errNo, String errMsg);
    public static native void onHyphenateEnterRoom(int errNo, String errMsg);
    public static native void onHyphenateStartVoiceRecord(int errNo, String errMsg);
    public static native void onHyphenateStopVoiceRecord(int errNo, String errMsg);
    public static native void onHyphenateMessages(String from, String to, String errMsg);
    public static native void onHyphenateStartVoicePlay(int errNo, String errMsg);
    public static native void onHyphenateStopVoicePlay(int errNo, String errMsg);

    /**
     * These wrappers all use Hyphenate.getInstance(), the same object that SDKManager registers
     * for lifecycle calls, so voice and room calls share its state.
     */
    public static void hyphenateLogin(String account, String password) {
        Hyphenate.getInstance().login(account, password);
    }

    public static void hyphenateGotoRoom(String roomId) {
        Hyphenate.getInstance().gotoRoom(roomId);
    }

    public static void hyphenateLeaveRoom(String roomId) {
        Hyphenate.getInstance().leaveRoom(roomId);
    }

    public static void hyphenateClearRoomState() {
        Hyphenate.getInstance().clearRoomState();
    }

    public static boolean hyphenateCanDoRecord() {
        return Hyphenate.getInstance().canDoRecord();
    }

    public static void hyphenateStartVoiceRecord () {
        Hyphenate.getInstance().startVoiceRecord();
    }

    public static void hyphenateStopVoiceRecord(String chatTo) {
        Hyphenate.getInstance().stopVoiceRecord(chatTo);
    }

    public static void hyphenatePlayVoice(String path) {
        Hyphenate.getInstance().playVoice(path);
    }

}
