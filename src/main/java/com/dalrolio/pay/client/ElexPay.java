package com.dalrolio.pay.client;

import android.content.Context;

import com.dalrolio.pay.client.callback.PayClientCallBack;
import com.dalrolio.pay.client.channel.ChannelFactory;
import com.dalrolio.pay.client.channel.ChannelParamInfo;
import com.dalrolio.pay.client.entity.PayInfo;
import com.dalrolio.utils.ElexLog;
import com.dalrolio.utils.ElexSystem;

import java.util.Arrays;

/**
 * Entry point of the pay SDK. It keeps the app and the user in ElexSystem and passes every call
 * on to the channel held by ChannelFactory.
 */
public class ElexPay {
	private static ElexPay sInstance = null;

	public static ElexPay getsInstance() {
		if (sInstance == null) {
			sInstance = new ElexPay();
		}
		return sInstance;
	}

	public void initialize(Context context, String appId, String appKey, ChannelParamInfo paramInfo, PayClientCallBack payCallBack) {
		ElexLog.d("ElexPay initialize channel " + paramInfo.getChannelType());
		ElexSystem.setAppId(appId);
		ElexSystem.setAppKey(appKey);
		ChannelFactory.createChannel(context, paramInfo, payCallBack);
	}

	/**
	 * products holds the product ids joined by "*", for example "gold_0*gold_1*gold_2".
	 */
	public void login(String userId, String products) {
		ElexLog.d("ElexPay login " + userId);
		ElexSystem.setUserId(userId);
		ChannelFactory.login(Arrays.asList(products.split("\\*")));
	}

	public void doPay(PayInfo payInfo) {
		ChannelFactory.doPay(payInfo);
	}

	public void onDestory() {
		ChannelFactory.onDestory();
	}

	public void setDebugMode(boolean debug) {
		ElexLog.setDebug(debug);
	}
}
