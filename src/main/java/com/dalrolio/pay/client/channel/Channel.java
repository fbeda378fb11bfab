/*
 * Base class for a payment channel. It holds the context, parameters and client callback given by
 * loadParams, and starts purchases by launching PayActivity. Subclasses implement the
 * store-specific doPay and doSubscribe. After a successful payment,
 * paySuceessCallBackAndNotifyPayServer signs a notification and stores it in a delimited history
 * string in ElexCache before sending it to the pay server. An entry leaves the cache only when the
 * server responds, and queryHistoryCacheOrder (run from login) resends whatever remains.
 */
package com.dalrolio.pay.client.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalrolio.pay.client.activity.PayActivity;
import com.dalrolio.pay.client.callback.PayClientCallBack;
import com.dalrolio.pay.client.callback.PayServerCallBack;
import com.dalrolio.pay.client.entity.PayClientResult;
import com.dalrolio.pay.client.entity.PayInfo;
import com.dalrolio.pay.client.entity.PayServerResult;
import com.dalrolio.utils.ElexCache;
import com.dalrolio.utils.ElexLog;
import com.dalrolio.utils.ElexSystem;
import com.dalrolio.utils.NetUtil;
import com.dalrolio.utils.SignUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Channel {
	protected Context mContext = null;	
	
	// param info
	protected ChannelParamInfo mParamInfo=null;
	
	// pay call back
	protected PayClientCallBack mPayCallBack=null;
	
	// inner
	protected List<String> mProductIds = null;
	/**
	 * doPay refuses to start a purchase until this is true. Nothing in this class sets it to true.
	 */
	protected boolean mInitSuccess = false;	
	
	// 回调客户端PayInfo信息
	protected boolean mIsPayInfoCallBack=false;
	
	/**
	 * Must run before any method that reads mContext, which covers the cache methods and doPay.
	 */
	public void loadParams(Context context, ChannelParamInfo paramInfo, PayClientCallBack payCallBack){
		mContext = context;
		mParamInfo = paramInfo;
		mPayCallBack = payCallBack;
	}
	
	public void initlize(){
		
	}	 
	
	public void onDestory(){
		mContext = null;
		mParamInfo = null;
		mPayCallBack = null;
		mProductIds = null;
		mInitSuccess = false;
	}
	
	public void login(List<String> productIds){
		mProductIds = productIds;
		queryHistoryCacheOrder();
	}
	
	/**
	 * mContext is cast to Activity here, so the context given to loadParams has to be an Activity
	 * for a purchase to start.
	 */
	public void doPay(PayInfo payInfo){
		if(TextUtils.isEmpty(ElexSystem.getUserId())){
			callPayFailed("mPayUserId is empty!Please use login method");
		}else if(!mInitSuccess){
			callPayFailed("doPay mInitSuccess false!");
		}else{
			// 保存uid
			payInfo.setUid(ElexSystem.getUserId());
			
			// Activity中调用pay			
			Intent intent = new Intent();
			intent.setClass((Activity)mContext, PayActivity.class);
			intent.putExtra("PayInfo",payInfo);
			((Activity)mContext).startActivity(intent);
		}
	}
	
    /**
     * Marks the PayInfo as a subscription so that PayActivity routes it to doSubscribe(Activity,
     * PayInfo) instead of doPay.
     */
    public void doSubscribe(PayInfo payInfo){
    	payInfo.setSubscribe(true);
    	doPay(payInfo);
	}
	
    // 补单，根据缓存的id密文调用上报接口
	public void queryHistoryCacheOrder(){
		ElexLog.d("queryHistoryCacheOrder");
        
        // historycache
		
        String historyCache = ElexCache.get(mContext).getAsString(ChannelConfig.ORDERCACHE_HISTORYCACHEKEY);
        // Entries are separated by ORDERCACHE_DELIMITER_ORDERS. For example, "a##&{x}@@&b##&{y}"
        // resends {x} for id a and {y} for id b. An entry with no data part after the id is
        // skipped.
        if(!TextUtils.isEmpty(historyCache)){
          String[] arrOrderCache = historyCache.split(ChannelConfig.ORDERCACHE_DELIMITER_ORDERS);
          for(int i=0; i< arrOrderCache.length; i++)
          {
        	  if(!TextUtils.isEmpty(arrOrderCache[i]))
        	  {
        		  String [] arrDataCache = arrOrderCache[i].split(ChannelConfig.ORDERCACHE_DELIMITER_DATA);
        		  if(arrDataCache.length > 1)
        		  {	  		  
        			  connectPayServer(arrDataCache[0], arrDataCache[1]);
        		  }
        	  }
          }
        }
	}
	
	// cache
	public void addHistoryCacheOrder(String indexId, String payJsonString, String channelPayInfoJsonString){
		ElexLog.d("addHistoryCacheOrder");
		
	    // historycache
		String historyCache = ElexCache.get(mContext).getAsString(ChannelConfig.ORDERCACHE_HISTORYCACHEKEY);		
	    if(TextUtils.isEmpty(historyCache)) {
	        historyCache = "";
	    }
	    
	    // Returns early if any stored entry already has this indexId, so a repeated success for
	    // the same order keeps the first JSON.
	    if(!historyCache.isEmpty()){
	    	String[] arrOrderCache = historyCache.split(ChannelConfig.ORDERCACHE_DELIMITER_ORDERS);
	    	for(int i=0; i< arrOrderCache.length; i++)
	    	{
	    		if(!TextUtils.isEmpty(arrOrderCache[i]))
	    		{
	    			String [] arrDataCache = arrOrderCache[i].split(ChannelConfig.ORDERCACHE_DELIMITER_DATA);
	    			if ((arrDataCache.length > 0) && (arrDataCache[0].equals(indexId)))
	    			{
	    				ElexLog.d("addHistoryCacheOrder indexId: "+indexId+" already exist");
	    				return;
	    			} 			
	    		}
	    	}
	    }
	    
	    String newOrderData = String.format("%s%s%s",indexId, ChannelConfig.ORDERCACHE_DELIMITER_DATA, payJsonString);
	    String newOrderCache;
	    
	    if(historyCache.isEmpty()){
	    	newOrderCache = newOrderData;
	    }else{
	    	// For example, adding id b with {y} to "a##&{x}" stores "a##&{x}@@&b##&{y}".
	    	newOrderCache = String.format("%s%s%s",historyCache, ChannelConfig.ORDERCACHE_DELIMITER_ORDERS, newOrderData);	    	
	    }
	    
	    ElexCache.get(mContext).put(ChannelConfig.ORDERCACHE_HISTORYCACHEKEY, newOrderCache);
	}
	
	public void removeHistoryCacheOrder(String indexId)
	{
		ElexLog.d("removeHistoryCacheOrder");
		// historycache
		String historyCache = ElexCache.get(mContext).getAsString(ChannelConfig.ORDERCACHE_HISTORYCACHEKEY);
        if(!TextUtils.isEmpty(historyCache)){
           String newOrderCache = "";
          String[] arrOrderCache = historyCache.split(ChannelConfig.ORDERCACHE_DELIMITER_ORDERS);
          for(int i=0; i< arrOrderCache.length; i++)
          {
        	  if(!TextUtils.isEmpty(arrOrderCache[i]))
        	  {
        		  String [] arrDataCache = arrOrderCache[i].split(ChannelConfig.ORDERCACHE_DELIMITER_DATA);
        		  // Every entry whose id matches is dropped, including duplicates. Each kept entry
        		  // is prefixed with the order delimiter.
        		  if ((arrDataCache.length > 0) && (!arrDataCache[0].equals(indexId)))
        		  {
        				newOrderCache += ChannelConfig.ORDERCACHE_DELIMITER_ORDERS + arrOrderCache[i];
        		  }      			   			  
        	  }
          }
          
          if(!TextUtils.isEmpty(newOrderCache))
          {
              // Strips the leading delimiter. For example, removing a from "a##&{x}@@&b##&{y}"
              // builds "@@&b##&{y}" and stores "b##&{y}".
              ElexCache.get(mContext).put(ChannelConfig.ORDERCACHE_HISTORYCACHEKEY, newOrderCache.substring(ChannelConfig.ORDERCACHE_DELIMITER_ORDERS.length()));
          }
          else
          {
              // last cached order removed
              ElexCache.get(mContext).put(ChannelConfig.ORDERCACHE_HISTORYCACHEKEY, "");
          }
        }
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		return true;
	}
	
	public void callPaySuccess(){
		// do pay success callback
		if(mPayCallBack!=null)
			mPayCallBack.onPaySuccess(PayClientResult.getPayResultSuceess().toJsonString());
	}
	
	public void callPaySuccess(String productId)
	{
		if(mPayCallBack!=null)
			mPayCallBack.onPaySuccess(productId);	
	}
	
	public void callPayFailed(String msg){
		// do pay failed callback 
		if(mPayCallBack!=null)
			mPayCallBack.onPayFail(PayClientResult.getPayResultFail(msg).toJsonString());
	}

	public void callPayCancel(){
		// do pay cancel callback 
		if(mPayCallBack!=null)
			mPayCallBack.onPayCancel(PayClientResult.getPayResultCancel().toJsonString());
	}
	
	/**
	 * Only the first call on a given Channel object reaches the callback; onDestory leaves the
	 * flag set.
	 */
	public void callPayInfo(String payJsonInfo){
		
		if( mIsPayInfoCallBack == false )
		{
			mIsPayInfoCallBack = true;
			
			if(mPayCallBack!=null)
				mPayCallBack.onPayInfo(payJsonInfo);
		}
	} 	
	
    public Context getContext(){
		return mContext;
	}
	
	protected void paySuceessCallBackAndNotifyPayServer(int productType, String payOrderId, String payUserId, JSONObject jsonToken, String indexId, String channelPayInfoJsonString, boolean isResultCallBack){
		
		// The client is told of success before the server is notified, and independently of it.
		if(isResultCallBack)
		{	
			callPaySuccess();
		}
				
		// 通知支付服务器
		JSONObject jsonObject = new JSONObject();		
        try {
			jsonObject.put("payOrderId", payOrderId);	
			jsonObject.put("productType", productType);	
			jsonObject.put("appId", ElexSystem.getAppId());	
			jsonObject.put("uid", ElexSystem.getUserId());	
			jsonObject.put("tokenJson", jsonToken);
			// Put last so the sign is made from the fields already in the object.
			jsonObject.put("md5Token", SignUtil.createPaySign(jsonObject));
		} catch (JSONException e) {			
			e.printStackTrace();
		}
        
        // The notification is cached before the network call, so if the call fails or never
        // completes, the next login resends it through queryHistoryCacheOrder.
        addHistoryCacheOrder(indexId, jsonObject.toString(), channelPayInfoJsonString);
        
		connectPayServer(indexId, jsonObject.toString());
	}
	
	private void connectPayServer(final String indexId, String payJsonString){
		ElexLog.d("connectPayServer");
		// 通知支付服务器
		NetUtil.connectPayServer(
			payJsonString, 
			1,
    		new PayServerCallBack(){
    			
    			@Override		
    			public void onResponse(PayServerResult payServerResult){

    				// Any response, whatever its code, removes the cached entry. A nonzero code is
    				// only logged.
    				int code = payServerResult.getCode();
    				if(code != 0){
    					ElexLog.e("onResponse errCode:"+code+" errMessage:"+payServerResult.getMessage());
    				}
    				
    				// 更新cache
    		       removeHistoryCacheOrder(indexId);
    			}
    			
    			@Override
    			public void onError(int errCode, String errMessage){
    				// On a network error the entry stays in the cache and is retried on the next
    				// queryHistoryCacheOrder.
    				ElexLog.e("onError errCode:"+errCode+" errMessage:"+errMessage);
    			}				                
    	});
	}	
	
	public abstract int getChannelCode();
	
	public abstract String getChannelName();
	
 	/**
 	 * A false return makes PayActivity finish immediately; on true it waits for onActivityResult.
 	 */
 	public abstract boolean doPay(Activity activity, PayInfo payInfo);
	
    // 订阅
	public abstract boolean doSubscribe(Activity activity, PayInfo payInfo);	
}
