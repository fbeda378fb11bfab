/*
 * Runs one purchase on behalf of the current payment channel. Channel.doPay starts it with a
 * PayInfo extra; onCreate reads that extra and hands it, with this activity, to the channel held
 * by ChannelFactory, calling doPay or doSubscribe. The activity finishes at once on any failure or
 * when the channel returns false. Otherwise it stays open until onActivityResult passes the result
 * back to the channel and closes it.
 */
package com.dalrolio.pay.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrolio.pay.client.channel.ChannelFactory;
import com.dalrolio.pay.client.entity.PayInfo;
import com.dalrolio.utils.Device;
import com.dalrolio.utils.ElexLog;
import com.dalrolio.utils.ElexSystem;
import com.dalrolio.utils.SignUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		ElexLog.d("PayActivity onCreate");
		super.onCreate(savedInstanceState);
		
		// Channel.doPay puts the PayInfo in under the key "PayInfo". A launch without it reports a
		// failure through the channel and closes.
		PayInfo payInfo = getIntent().getParcelableExtra("PayInfo");
		if(payInfo==null){
			callPayFailed("PayActivity onCreate PayInfo is null");
		}else{
			requestPayServerCreateOrder(payInfo);
		}
	}
	
	@Override  
    protected void onDestroy() {  
		ElexLog.d("PayActivity onDestroy");
        super.onDestroy();  
    } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ElexLog.d("PayActivity onActivityResult");
		// The result goes to whatever channel is current when it arrives. The activity finishes in
		// both branches, so it lives for exactly one purchase flow.
		if(ChannelFactory.getChannel()!=null){
			ChannelFactory.getChannel().onActivityResult(requestCode, resultCode, data);
		}else{
			ElexLog.d("PayActivity channel null onActivityResult");
		}
		
		finish();
	}
	
	/**
	 * Every failure path goes through here, so the failure is reported before the activity closes.
	 */
	private void callPayFailed(String msg){
		// do pay failed callback 
		if(ChannelFactory.getChannel()!=null){
			ChannelFactory.getChannel().callPayFailed(msg);
		}else{
			ElexLog.d("PayActivity channel null callPayFailed Msg: "+msg);
		}
		
		finish();
	}
	
	public void requestPayServerCreateOrder(PayInfo payInfo){
		if(payInfo==null){
			callPayFailed("requestServerCreateOrder payInfo is null");
		}else if(ChannelFactory.getChannel()==null){
			callPayFailed("requestServerCreateOrder channel is null");
		}else{
			// Test Code
			JSONObject jsonObject = new JSONObject();
			JSONObject extraJson = new JSONObject();
			
	        try {
				extraJson.put("itemId",payInfo.getItemId());	
				jsonObject.put("productId", payInfo.getProductId());	
				jsonObject.put("uid", ElexSystem.getUserId());	
				// The device id depends on both the channel's context and its code.
				jsonObject.put("deviceId", Device.getUid(ChannelFactory.getChannel().getContext(),ChannelFactory.getChannel().getChannelCode()));	
				jsonObject.put("appId", ElexSystem.getAppId());
				jsonObject.put("payPf", ChannelFactory.getChannel().getChannelName());	
				jsonObject.put("extraJson", extraJson);	
				// md5Token is put in last so the sign is made from the fields already in the
				// object.
				jsonObject.put("md5Token", SignUtil.createPaySign(jsonObject));	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			payInfo.setPayServerOrderId("test_payorderid_11");
			
			// Subscriptions and one-off purchases use separate channel entry points, chosen by the
			// PayInfo flag set in Channel.doSubscribe.
			boolean isNormal;
			if(payInfo.getSubscribe())
				isNormal = ChannelFactory.getChannel().doSubscribe(this, payInfo);
			else
				isNormal = ChannelFactory.getChannel().doPay(this, payInfo);
			// A true result keeps the activity open so onActivityResult can receive the channel's
			// answer and finish it.
			if(!isNormal)
				finish();
		}
	}

}
