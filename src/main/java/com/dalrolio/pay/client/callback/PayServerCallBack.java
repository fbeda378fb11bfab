package com.dalrolio.pay.client.callback;

import com.dalrolio.pay.client.entity.PayServerResult;

/**
 * The pay server's answer to NetUtil.connectPayServer.
 */
public interface PayServerCallBack {
	void onResponse(PayServerResult payServerResult);

	void onError(int errCode, String errMessage);
}
