/*
 * Wraps Google Play's in-app billing service, reached through a bound AIDL connection, behind
 * callback-style calls. startSetup must connect and succeed before the purchase, query and consume
 * calls, which otherwise throw IllegalStateException through checkSetupDone. A purchase starts in
 * launchPurchaseFlow and its outcome arrives later through handleActivityResult, linked by the
 * stored request code and listener. Purchase data from the service goes through verifyPurchase
 * against the constructor's public key before a Purchase is built from it. Inventory queries and
 * consumes run in AsyncTasks and report in onPostExecute on the main thread; dispose unbinds and
 * clears the shared state.
 */
package com.dalrolio.pay.client.channel.googleiabilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3). Every purchase that the service
 * reports must be signed by the key given to the constructor.
 */
public class IabHelper {
	/**
	 * Codes 0, 1 and 3 are the billing service's own; the negative IABHELPER_* codes are set only
	 * by this class, for failures on the device side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	/**
	 * Item-type strings passed to the service to choose one-time products or subscriptions.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Becomes true only once the service is connected and in-app billing v3 is supported; dispose
	 * clears it, which also makes a running inventory query drop its result.
	 */
	private boolean mSetupDone = false;
	private boolean mSubscriptionsSupported = false;
	private boolean mDebugLog = false;

	/**
	 * Request code and listener of the purchase flow in progress; a new launch overwrites both,
	 * and handleActivityResult clears the listener so each result is delivered once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept rather than the caller's, so the long-lived binding does
		// not hold on to an Activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}

	public boolean getIsSetupDone() {
		return mSetupDone;
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Binding is asynchronous: the listener is called later from onServiceConnected, or at once
	 * when bindService returns false, for example on a device without the Play Store, giving
	 * response 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				IabResult result;
				try {
					// In-app support is checked first; subscriptions are only probed when in-app
					// works, so mSubscriptionsSupported stays false on any failure.
					if (mService == null || mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP) != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing v3 not supported");
					} else {
						mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						mSetupDone = true;
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder reference is dropped; the connection stays registered until
				// dispose unbinds it.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Can be called more than once: unbinding happens only while a connection is held, and
	 * mServiceConn is cleared right after.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		// A missing subscription feature is reported through the listener with -1009 instead of
		// being thrown.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// A non-OK code from getBuyIntent is handed to the listener unchanged as the result's
			// response.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored only after a valid buy intent, so earlier
			// failures leave any previous flow's state as it was.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The purchase screen's answer comes back to the Activity's onActivityResult, which
			// has to forward it to handleActivityResult with the same request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the purchase screen's answer. Returns false when the request code is not the purchase
	 * flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or arriving after the listener was cleared, is left
		// for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Clearing the listener before calling it makes a repeated result for the same code return
		// false.
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra defaults to OK, so only the Activity result code decides
		// in that case.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
			// Example: RESULT_OK with RESPONSE_CODE 7 reports 7; any other non-cancel result code
			// with RESPONSE_CODE 0 reports IABHELPER_UNKNOWN_ERROR (-1008).
			listener.onIabPurchaseFinished(new IabResult(responseCode == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_ERROR : responseCode, "Problem purchasing item."), null);
		} else if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
		} else if (!verifyPurchase(purchaseData, dataSignature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
		} else {
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, dataSignature));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/** An RSA (SHA1withRSA) signature of the purchase data, checked against the public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded and parsed on every call; any failure, such as bad Base64 or a
			// malformed key, is caught and counts as not verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification error: " + e);
			return false;
		}
	}

	/**
	 * Gets the owned purchases and, when querySkuDetails is set, the details of moreSkus and of the
	 * owned products, in the background; the listener is called on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Throws on the caller's thread before any background work starts.
		checkSetupDone("queryInventory");
		new AsyncTask<Void, Void, IabResult>() {
			// Filled on the background thread and read in onPostExecute, which runs after
			// doInBackground has finished.
			private final Inventory inv = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// With querySkuDetails false only moreSkus is dropped; queryPurchases still
					// asks for details of the owned products.
					queryPurchases(inv, ITEM_TYPE_INAPP, querySkuDetails ? moreSkus : null);
					if (mSubscriptionsSupported) {
						queryPurchases(inv, ITEM_TYPE_SUBS, null);
					}
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				} catch (IabException e) {
					// An IabException carries the service's failing response code out of
					// queryPurchases.
					return e.result;
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// After dispose the result is dropped and the listener is never called.
				if (mSetupDone) {
					listener.onQueryInventoryFinished(result, inv);
				}
			}
		}.execute();
	}

	/**
	 * Checked exception used only to carry an IabResult out of queryPurchases.
	 */
	private static class IabException extends Exception {
		final IabResult result;

		IabException(int response, String message) {
			result = new IabResult(response, message);
		}
	}

	/**
	 * Makes two service calls: owned purchases first, then details for owned product ids followed
	 * by moreSkus, skipping duplicates. Example: owned gold_1 and moreSkus [gold_0, gold_1] give
	 * ITEM_ID_LIST [gold_1, gold_0]; an empty list skips the details call.
	 */
	private void queryPurchases(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException, IabException {
		String packageName = mContext.getPackageName();
		ArrayList<String> skus = new ArrayList<String>();
		Bundle owned = mService.getPurchases(3, packageName, itemType, null);
		int ownedResponse = owned.getInt("RESPONSE_CODE");
		if (ownedResponse != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(ownedResponse, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The lists are read as parallel: entry i of the signature list signs entry i of the data
		// list.
		for (int i = 0; i < dataList.size(); ++i) {
			if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
				Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
				inv.addPurchase(purchase);
				skus.add(purchase.getSku());
			} else {
				// A purchase that fails verification is left out of the inventory and of the
				// details query.
				logDebug("Purchase signature verification FAILED for " + dataList.get(i));
			}
		}

		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		if (skus.isEmpty()) {
			return;
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle skuDetails = mService.getSkuDetails(3, packageName, itemType, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, "Error refreshing inventory (querying prices of items).");
		}
		// An entry without productId throws JSONException, which queryInventoryAsync turns into
		// IABHELPER_BAD_RESPONSE.
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(json));
		}
	}

	/** Consumes an owned in-app product in the background; the listener is called on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				// Subscriptions are refused before any service call; Purchase marks them by an
				// "autoRenewing" field.
				if (purchase.getIsSubscribe()) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Items of type subs can't be consumed.");
				}
				try {
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					logDebug("Consumed " + purchase.getSku() + ": response " + response);
					// The service's response code is passed through, so a failed consume carries
					// the service's own code.
					return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// Called on failure too, so the listener must check the result.
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}
}
