/*
 * Wraps the ElexPay client for native game code. initialize sets up the Google in-app billing
 * channel with its public key and registers callbacks: purchase success, purchase failure and
 * product lists are forwarded to BDJni on the GL thread, while cancellation is only logged. login,
 * doPay, onDestory and setDebugMode pass straight through to the ElexPay singleton.
 */
package com.im30.SDK;

import android.content.Context;

import com.dalrolio.pay.client.ElexPay;
import com.dalrolio.pay.client.callback.PayClientCallBack;
import com.dalrolio.pay.client.channel.ChannelConfig;
import com.dalrolio.pay.client.channel.ChannelParamInfo;
import com.dalrolio.pay.client.entity.PayInfo;
import com.dalrolio.utils.ElexLog;
import com.im30.bok.BDActivity;
import com.im30.bok.BDJni;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayServiceAdapter {

	private static final String APPID="YOUR_APP_ID";
	private static final String APPKEY="YOUR_APP_KEY";
	
	
	public static void initialize(Context context){
		
		// The channel is fixed at Google in-app billing, so only that branch runs.
		int paychannel=ChannelConfig.CHANNELCODE_GOOGLEIABILLING; 
		
		// The channel parameters carry the billing public key under PARAMKEY_ENCODEDGOOGLEKEY into
		// ElexPay's initialize call.
		ChannelParamInfo paramInfo=new ChannelParamInfo(paychannel);
		
		
		// initialize Pay
		switch(paychannel){
		case ChannelConfig.CHANNELCODE_GOOGLEIABILLING:{
			// just pass google's public key
			
			paramInfo.put("PARAMKEY_ENCODEDGOOGLEKEY", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkz4BJutlayMW6vbYlm25cljUImOXwuMKfbmkFqwNYn4idlPapytUHgEGB3xJxlNZyW7Gsj14NKdTXbCYmEfk35vgtetk8XQfMWgmibUWq73k1ldzvwIkZaMwtBNPLHp1bN9+DcR5fD4HJVhsnv0/s/cDekvc3JcJq0RLlYjrduHemB8LE6VOmH1uNbRA8FhrUGBiCt7gOLZBGP/7h+aUx6UCja15FaeavTlxwBRivj0I+rtgmwQVQMY9Ao1b7xSHpob/sDnd/Ei61MKdlQcdjHwpu8KRJSU9fqTMj6Sf06rALd0WL8MdPz09fFBes3J+YlXWUvnQzdHmcBc4ubvrbwIDAQAB");
			
			ElexPay.getsInstance().initialize(context, APPID, APPKEY, paramInfo, new PayClientCallBack() {
				
				// if pay success,use this method,please provide productId
				@Override
				public void onPaySuccess(final String productId) {
					ElexLog.d("onPaySuccess");
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							// Success is sent as the product ID with an empty error text. Failure
							// sends the reverse, so native code can tell the cases apart by which
							// argument is empty.
							BDJni.nativePurchaseCallback(productId, "");
						}
					});
				}
				
				// if payFailure,use this method ,please provide information
				@Override
				public void onPayFail(final String payResult) {
					ElexLog.d("onPayFail "+payResult);
					
					BDActivity.getInstance().runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							BDJni.nativePurchaseCallback("", payResult);
						}
					});
				}
				
				// if payCancel ,please use this method
				@Override
				public void onPayCancel(String payResult) {
					ElexLog.d("onPayCancel");
					// The posted runnable is empty, so native code gets no callback when a
					// purchase is cancelled.
					BDActivity.getInstance().runOnGLThread(new Runnable() {		
						@Override
						public void run() {
						}
					});
				}
				
				@Override
				public void onPayInfo(String payInfo) {
					ElexLog.d("onPayInfo "+payInfo);
					
					final List<String> ret = new ArrayList<String>();
					final String ITEM_INFO_DELIMITER = "@FF@";

					// The first list element is the delimiter itself. Native code can use it to
					// split the entries that follow.
					ret.add(ITEM_INFO_DELIMITER);
			        try {
			            JSONArray jsonArray = new JSONArray(payInfo);
			            for (int i = 0; i < jsonArray.length(); i++) {
			                JSONObject jsonObject = jsonArray.getJSONObject(i);
			                if(jsonObject != null){
			                    // productId, price, title and description are all required. If any
			                    // item lacks one, the JSONException stops parsing and native code
			                    // receives no list at all.
			                    String productId = jsonObject.getString("productId");
			                    String price = jsonObject.getString("price");
			                    String title = jsonObject.getString("title");
			                    jsonObject.getString("description");
			                    // Title comes before price. Example:
			                    // {"productId":"gem1","price":"$0.99","title":"Gems"} becomes
			                    // "gem1@FF@Gems@FF@$0.99".
			                    final String composeInfo = productId + ITEM_INFO_DELIMITER + title + ITEM_INFO_DELIMITER
			                            + price;
			                    ret.add(composeInfo);
			                }
			            }
			            
			            BDActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
							public void run() {
								BDJni.nativeGetItemListCallback(ret);
							}
						});
			        } catch (JSONException e) {
			            e.printStackTrace();
			        }
				}
			});
		}
		
		}

	
	}
	
	public static void login ( String userId,String productsJson){
		ElexPay.getsInstance().login(userId, productsJson);
	}
	
	public static void onDestory(){
		ElexPay.getsInstance().onDestory();
	}
	
	/**
	 * The product and item IDs go into a PayInfo object. The purchase result comes back through
	 * the callbacks registered in initialize.
	 */
	public static void doPay(String productId,String itemId){
		PayInfo payInfo=new PayInfo();
		payInfo.setProductId(productId);
		payInfo.setItemId(itemId);	
		ElexPay.getsInstance().doPay(payInfo);
	}
	
	public static void setDebugMode(){
		// you can set debug mode to check problem,but you should not use it in release version
		ElexPay.getsInstance().setDebugMode(true);
	}
	
}
