package com.dalrolio.pay.client.callback;

/**
 * The game's side of a channel: results carry PayClientResult JSON, onPayInfo the product list.
 */
public interface PayClientCallBack {
	void onPaySuccess(String productId);

	void onPayFail(String payResult);

	void onPayCancel(String payResult);

	void onPayInfo(String payInfo);
}
