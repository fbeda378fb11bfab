/*
 * Adapts Google Play in-app billing v3, through IabHelper, to the Channel payment interface.
 * initlize builds the helper from the PARAMKEY_ENCODEDGOOGLEKEY parameter, registers a
 * purchases-updated receiver and starts asynchronous setup; only the setup callback sets
 * mInitSuccess and replays any inventory query requested too early. doPay and doSubscribe launch
 * purchase flows carrying a JSON developer payload; the result returns through onActivityResult,
 * then handleActivityResult, then mPurchaseFinishedListener, then sendPayData, which consumes
 * non-subscription items and reports success. queryHistoryCacheOrder queries inventory on the UI
 * thread, publishes SKU details through callPayInfo and re-sends every owned purchase. onDestory
 * unregisters the receiver and disposes the helper; callbacks treat a null helper as disposed.
 */
package com.dalrolio.pay.client.channel.googleiabilling;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dalrolio.pay.client.channel.Channel;
import com.dalrolio.pay.client.channel.ChannelConfig;
import com.dalrolio.pay.client.channel.googleiabilling.util.IabBroadcastReceiver;
import com.dalrolio.pay.client.channel.googleiabilling.util.IabHelper;
import com.dalrolio.pay.client.channel.googleiabilling.util.IabResult;
import com.dalrolio.pay.client.channel.googleiabilling.util.Inventory;
import com.dalrolio.pay.client.channel.googleiabilling.util.Purchase;
import com.dalrolio.pay.client.channel.googleiabilling.util.SkuDetails;
import com.dalrolio.pay.client.entity.PayInfo;
import com.dalrolio.utils.ElexLog;
import com.dalrolio.utils.ElexSystem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值渠道-GoogleIABilling，为in-app Billing v3（渠道CODE:1）
 *
 */
public class GoogleIABilling extends Channel {

	private final String version = "in-app Billing v3";
	
	/**
	 * Stays null until initlize finds the key parameter, and is set back to null in onDestory; the
	 * listeners test for null to detect disposal.
	 */
	private IabHelper mIabhelper = null;
	
	/**
	 * Set when an inventory query is requested before setup succeeds, so the setup callback can
	 * run it afterwards.
	 */
	private boolean mQueryHistoryAgain = false;
	/**
	 * Keeps inventory queries from overlapping: it is set just before queryInventoryAsync and
	 * cleared by the inventory listener or when the call throws IllegalStateException.
	 */
	private boolean mAlreadyQuery = false;
	private IabBroadcastReceiver mBroadcastReceiver = null;
	/**
	 * 用于缓存未领取的
	 */
	private Map<String, String> mapPayCache = new HashMap<String, String>();
	
	/**
	 * 构造函数
	 */
	public GoogleIABilling()
	{
	}
	
	@Override
	public void initlize()
	{
		super.initlize();
		ElexLog.d("GoogleIABilling initlize");
		// Setup runs only once and only when the key is configured; without the key the helper
		// stays null and every payment path reports failure. The receiver is registered before
		// setup finishes, but any broadcast that arrives early reaches queryHistoryCacheOrder,
		// which only sets mQueryHistoryAgain while mInitSuccess is false.
		if( mInitSuccess == false && mParamInfo.contains("PARAMKEY_ENCODEDGOOGLEKEY") ) {
			_setupBroadcastReceiver();
			
			ElexLog.d("initlize Creating helper");
			String base64PublicKey = (String) mParamInfo.get("PARAMKEY_ENCODEDGOOGLEKEY");
			mIabhelper = new IabHelper(mContext, base64PublicKey);
			
			// startSetup returns at once, so mInitSuccess remains false until this callback
			// reports success; a failed setup leaves the channel uninitialised.
			mIabhelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					
					ElexLog.d("initlize setup helper finished");
			
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						ElexLog.d("initlize setting up error: " + result);
						return;
					}
			
					// Have we been disposed of in the meantime? If so, quit.
					if (mIabhelper == null || mIabhelper.getIsSetupDone() == false) {
						return;
					}
		
					mIabhelper.enableDebugLogging(true);
					mInitSuccess = true;
					ElexLog.d("initlize startSetup successful");
					
					// 初始化前请求过的查询在此补做
					if( mQueryHistoryAgain == true ) {
						// Replays the query that queryHistoryCacheOrder deferred while
						// mInitSuccess was still false.
						queryHistoryCacheOrder();
					}
				}
			});
		}
	}
	
	@Override
	public void onDestory()
	{
		// The receiver is unregistered and cleared first, so a second onDestory call does not
		// unregister it twice; the helper is then disposed and nulled, which the pending listeners
		// check.
		if (mBroadcastReceiver != null) {
		    mContext.unregisterReceiver(mBroadcastReceiver);
		    mBroadcastReceiver = null;
		    mBroadcastListener = null;
		}
		
		if( mIabhelper != null ) {
			mIabhelper.dispose();
			mIabhelper = null;
		}
		super.onDestory();
	}

	/**
	 * Returns false when the product id is empty or the launch throws, and reports both through
	 * callPayFailed; true only means the flow started, and the outcome arrives later in
	 * mPurchaseFinishedListener. If initlize never created the helper, the resulting
	 * NullPointerException is caught and reported as "doPay Exception".
	 */
	@Override
	public boolean doPay(Activity activity, PayInfo payInfo) {

		ElexLog.d("GoogleIABilling doPay");
		
		boolean bret = true;
		
		String sku = payInfo.getProductId();
		if( TextUtils.isEmpty(sku) ) {
			callPayFailed("doPay ProductId is null!");
			bret = false;
		}
		else {
			String itemId = payInfo.getItemId();
			String payServerOrderId = payInfo.getPayServerOrderId();
			try {
				// For user u1, item i2 and order o3, the payload is a JSON object holding userId
				// u1, itemId i2 and orderId o3; Play returns it unchanged on the Purchase.
				String perload = getDeveloperPayload(ElexSystem.getUserId(), itemId, payServerOrderId);
				// The request code must match the one handleActivityResult expects in
				// onActivityResult, or the purchase result is never delivered to the listener.
				mIabhelper.launchPurchaseFlow(activity, sku, ChannelConfig.REQUESTCODE_GOOGLEIABILLING, mPurchaseFinishedListener, perload);
			}
			catch(Exception e) {
				e.printStackTrace();
				callPayFailed("doPay Exception");
				bret = false;
			}
		}
		
		return bret;
	}
	
	/**
	 * Unlike doPay, checks for a missing helper and for subscription support before launching;
	 * each refusal reports its own failure message.
	 */
	@Override
	public boolean doSubscribe(Activity activity, PayInfo payInfo) {
		
		ElexLog.d("GoogleIABilling doSubscribe");
		
		boolean bret = true;
		
		String sku = payInfo.getProductId();
		if( TextUtils.isEmpty(sku) ) {
			callPayFailed("doSubscribe ProductId is null!");
			bret = false;
		}
		else if( mIabhelper == null ) {
			callPayFailed("doSubscribe mIabhelper null");
			bret = false;
		}
		else if( mIabhelper.subscriptionsSupported() == false ) {
			callPayFailed("doSubscribe Subscriptions Not Support!");
			bret = false;
		}
		else {
			String itemId = payInfo.getItemId();
			String payServerOrderId = payInfo.getPayServerOrderId();
			try {
				String perload = getDeveloperPayload(ElexSystem.getUserId(), itemId, payServerOrderId);
				mIabhelper.launchSubscriptionPurchaseFlow(activity, sku, ChannelConfig.REQUESTCODE_GOOGLEIABILLING, mPurchaseFinishedListener, perload);
			}
			catch(Exception e) {
				e.printStackTrace();
				callPayFailed("doSubscribe Exception");
				bret = false;
			}
		}
		
		return bret;
	}
	
	@Override
	public void queryHistoryCacheOrder(){
		ElexLog.d("GoogleIABilling queryInventory");
		
		//未初始化成功，yield一个query
		if( mInitSuccess == false ) {
			mQueryHistoryAgain = true;
		}
		else if( mIabhelper != null && mAlreadyQuery == false ) {
			//查询订单
			//queryInventoryAsync请放在ui线程
			//否则会出现异常IllegalStateException
			((Activity)mContext).runOnUiThread(new Runnable(){
			    @Override
			    public void run() {
			    	try {

						// The flag is raised inside the runnable, and the catch lowers it again so
						// that a later request can retry.
						mAlreadyQuery = true;
						ElexLog.d("GoogleIABilling queryInventory allow");
			    		// The true argument asks for SKU details on mProductIds as well as owned
			    		// purchases; the details feed the product list built in
			    		// mGotInventoryListener.
			    		mIabhelper.queryInventoryAsync(true, mProductIds,  mGotInventoryListener);
			    	}
			    	catch(IllegalStateException e) {
			    		ElexLog.d("GoogleIABilling queryInventory IllegalStateException");
						mAlreadyQuery = false;
			    		e.printStackTrace();
			    	}
			    }
			});
		}
	}
	
	@Override
	public void addHistoryCacheOrder(String indexId, String payJsonString, String channelPayInfoJsonString) {
		// Only channelPayInfoJsonString is kept, keyed by indexId; payJsonString is discarded, a
		// repeated indexId overwrites the earlier entry, and the cache lives only in memory.
		ElexLog.d("GoogleIABilling addHistoryCacheOrder");
		//缓存在内存里就行了
		mapPayCache.put(indexId,channelPayInfoJsonString);
	}
	
	@Override
	public void removeHistoryCacheOrder(String indexId) {
		
		ElexLog.d("GoogleIABilling removeHistoryCacheOrder");
		// An unknown indexId is ignored. A cached entry is parsed as a Purchase and consumed
		// unless it is a subscription, and it is removed even when parsing fails.
		if( mapPayCache.containsKey(indexId) ) {
			String channelPayInfoJsonString = mapPayCache.get(indexId);
			try {
				Purchase purchase = new Purchase(channelPayInfoJsonString);
				if( purchase.getIsSubscribe() == false ) {
					onConsumeProduct(purchase);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mapPayCache.remove(indexId);
		}
		
	}
	
	private IabBroadcastReceiver.IabBroadcastListener mBroadcastListener;
	void _setupBroadcastReceiver() {
		// Each purchases-updated broadcast calls queryHistoryCacheOrder, whose flags decide
		// whether the query runs now, runs later or is skipped.
		mBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
	        public void receivedBroadcast() {
	            // Received a broadcast notification that the inventory of items has changed
	            queryHistoryCacheOrder();
	            ElexLog.d("GoogleIABilling receivedBroadcast");
	        }
	    };
	    
	    mBroadcastReceiver = new IabBroadcastReceiver(mBroadcastListener);
	    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
	    mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			ElexLog.d("GoogleIABilling onQueryInventoryFinished");
			// Cleared before the null and failure checks, so every return path allows a new query.
			mAlreadyQuery = false;

			if (mIabhelper == null) {
				ElexLog.d("onQueryInventoryFinished mIabhelper null");
	            return;
	        }
            
	        if (result.isFailure()) {
	        	ElexLog.d("onQueryInventoryFinished Failed to query inventory: " + result);
	            return;
	        }
				//以下为成功的流程
				//仍旧需要排除可能已支付的订单，获取商品成功后才能调用消耗掉订单
			    //query current price
			    ElexLog.d("onQueryInventoryFinishe query: " + inventory.getAllSkuDetails());
			    // Each non-null SKU becomes an object with productId, price, title and
			    // description; a JSONException ends the loop, and the entries already built are
			    // still published.
			    JSONArray jsonArray = new JSONArray();
			    try {
				    for(SkuDetails sku : inventory.getAllSkuDetails()) {
				    	if(sku != null) {
					    	JSONObject jo = new JSONObject();
					    	jo.put("productId", sku.getSku());
					    	jo.put("price", sku.getPrice());
					    	jo.put("title", sku.getTitle());
					    	jo.put("description", sku.getDescription());
					    	jsonArray.put(jo);
				    	}
				    }
			    }
			    catch(JSONException e) {
			    	e.printStackTrace();
			    }
		        //返回商品列表
		        if(jsonArray.length()>0) {
		        	// An empty array is not published, so callPayInfo is never called with an
		        	// empty list.
		        	callPayInfo(jsonArray.toString());
		        }

		        //处理订单
		        //如果回调时，订单仍旧没有处理的
		        //那么这些订单是历史未处理的完成订单
		        for(Purchase purchase : inventory.getAllPurchases()) {
		        	if(purchase != null) {
						// Each owned purchase goes through sendPayData with isResultCallBack
						// false, which consumes non-subscription items and reports success exactly
						// as for a new purchase.
						if( verifyDeveloperPayload(purchase) == true ) {
							sendPayData(purchase, false);
						}
		        	}
		        }

				ElexLog.d("onQueryInventoryFinished finished");
	    }
	};
	    
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // The checks run in order: a disposed helper reports failure, cancellation calls
	    // callPayCancel, any other failure reports the response code and message, and a payload
	    // mismatch reports failure; only a purchase that passes all of them reaches sendPayData.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			ElexLog.d("GoogleIABilling onIabPurchaseFinished");
	        // Have we been disposed of in the meantime? If so, quit.
			if (mIabhelper == null) {
				callPayFailed("onIabPurchaseFinished mIabhelper null");
	            return;
	        }
	        
	        if (result.isCancel()) {
	            // user pressed back or canceled the dialog
	        	ElexLog.d("onIabPurchaseFinished isCancel");
	        	callPayCancel();
	            return;
	        }
	        else if (result.isFailure()) {
	        	callPayFailed("onIabPurchaseFinished Error Response:" + result.getResponse() + " Msg: " + result.getMessage());
	            return;
	        }
	        else if (!verifyDeveloperPayload(purchase)) {
				callPayFailed("onIabPurchaseFinished verifyDeveloperPayload failed!");
	            return;
	        }
			
            // Purchase successful
	        ElexLog.d("onIabPurchaseFinished Purchase successful");
            sendPayData(purchase, true);
	    }
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    // Only logs the outcome; no success or failure callback is raised, because callPaySuccess
	    // has already been sent by sendPayData.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {

			ElexLog.d("GoogleIABilling onConsumeFinished");
	        // if we were disposed of in the meantime, quit.
	    	if (mIabhelper == null) {
	        	ElexLog.d("onConsumeFinished mIabhelper null");
	            return;
	        }
	        
	        if (result.isSuccess()) {
	        	ElexLog.d("onConsumeFinished successful");
	        }
	        else {
	        	ElexLog.d("onConsumeFinished Error: " + result);
	        }
			
	        ElexLog.d("onConsumeFinished finish");
	    }
	};	

	@Override
	public int getChannelCode() {
		return ChannelConfig.CHANNELCODE_GOOGLEIABILLING;
	}
	
	@Override
	public String getChannelName() {
		return ChannelConfig.CHANNELNAME_GOOGLEIABILLING;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);

		ElexLog.d("GoogleIABilling onActivityResult");
		 
	  if( mIabhelper != null ) {
		  // Returns whether the helper handled this request code; when there is no helper, true is
		  // returned.
		  return mIabhelper.handleActivityResult(requestCode, resultCode, data);
	  }
	  
	  return true;
	}

	private boolean verifyDeveloperPayload(Purchase purchase) {
		
		boolean bret = true;
		
	    // TODO: verify that the developer payload of the purchase is correct
	    return bret;
	}
	
	/**
	 * Packs the purchase's original JSON and signature into signData and signature, consumes the
	 * purchase unless it is a subscription, then reports the SKU through callPaySuccess.
	 */
	private void sendPayData(Purchase purchase, boolean isResultCallBack)
	{
        ElexLog.d("sendPayData");
		String userId = ElexSystem.getUserId();
        if( purchase.getIsSubscribe() == true ) {
        	
        	
        }
        
		try {
			//json
			if(!TextUtils.isEmpty(purchase.getDeveloperPayload())){
				JSONObject jo = new JSONObject(purchase.getDeveloperPayload());
				//精确订单
				if(jo.has("orderId")){
					String orderId = jo.getString("orderId");	
				}
				if(jo.has("userId")){
					String userIdInPayload = jo.getString("userId");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        
        //purchase的json格式
        //{"orderId":"12999763169054705758.1371079406387615","packageName":"com.example.subsdemo","productId":"exampleSku","purchaseTime":1345678900000,"purchaseToken" : "122333444455555","developerPayload":"mypurchase"}
        JSONObject jsonTokenData = new JSONObject();
		try {
			jsonTokenData.put("signData", purchase.getOriginalJson());
			jsonTokenData.put("signature", purchase.getSignature());
        } catch (JSONException e) {
			e.printStackTrace();
		}

        
        //暂时无校验OK，非订阅直接就消耗掉
        if( purchase.getIsSubscribe() == false ) {
        	// Consumption is only posted here and finishes asynchronously, so callPaySuccess does
        	// not wait for it or depend on its result.
        	onConsumeProduct(purchase);
        }
        
		callPaySuccess(purchase.getSku());
	}
	
    /**
     * A null purchase is ignored. The work is posted to the UI thread because consumeAsync throws
     * IllegalStateException elsewhere; mIabhelper is read when the runnable runs, and an
     * IllegalStateException is only logged.
     */
    private void onConsumeProduct(Purchase purchase) {
		ElexLog.d("GoogleIABilling onConsumeProduct");
        if( purchase != null ) {
			//consumeAsync请放在ui线程
			//否则会出现异常IllegalStateException
			((Activity)mContext).runOnUiThread(new Runnable(){
			    @Override
			    public void run() {
			    	try {
						mIabhelper.consumeAsync(purchase, mConsumeFinishedListener);
			    	}
			    	catch(IllegalStateException e) {
			    		ElexLog.d("GoogleIABilling onConsumeProduct IllegalStateException");
			    		e.printStackTrace();
			    	}
			    }
			});
        }
    }
	
	/**
	 * org.json's put removes a key whose value is null, so a null orderId leaves the key out of
	 * the payload; a JSONException still returns whatever was added before it.
	 */
	private String getDeveloperPayload(String userId, String itemId, String payOrderId)
	{
		//json
		JSONObject jo = new JSONObject();
		try {
			jo.put("userId", userId);
			jo.put("itemId", itemId);
			jo.put("orderId", payOrderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	/**
	 * Returns true only when the payload parses and its userId equals the given one; malformed
	 * JSON and a missing userId both return false.
	 */
	private boolean getDeveloperPayloadIndexUserId(String developerPayloadString, String userId)
	{
		try {
			//json
			JSONObject jo = new JSONObject(developerPayloadString);
			//精确订单
			if(jo.has("userId")){
				String userIdInPayload = jo.getString("userId");
				return userIdInPayload.equals(userId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
