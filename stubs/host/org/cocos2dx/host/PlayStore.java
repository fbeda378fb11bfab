/*
 * Answers an app's billing calls from a fixed four-item listing and a map of owned purchases that
 * starts empty, and ends every purchase screen with a user cancel, where Google Play shows a real
 * purchase flow.
 */
package org.cocos2dx.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (a billing service, not rebuilt), installed as
 * the device's Play Store. It lists gold_0, gold_1 and gold_2 as in-app products and vip_month as a
 * subscription, and answers every purchase unpaid: its purchase screen ends canceled by the user,
 * and nothing is ever owned.
 */
public class PlayStore extends IInAppBillingService.Stub {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String[][] LISTING = {
            {"gold_0", "inapp", "100 Gold", "$0.99"},
            {"gold_1", "inapp", "550 Gold", "$4.99"},
            {"gold_2", "inapp", "1200 Gold", "$9.99"},
            {"vip_month", "subs", "VIP Month", "$2.99"},
    };

    private static PlayStore installed;

    /** Purchases owned by the user, by purchase token: {sku, type, purchase data, signature}. */
    protected final Map<String, String[]> owned = new LinkedHashMap<>();

    public static <T extends PlayStore> T install(T store) {
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        installed = store;
        return store;
    }

    /** The purchase screen's answer to the buy intent behind an intent sender that an app started. */
    static ActivityResult answer(IntentSender sender) {
        return installed.purchaseScreen(shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent());
    }

    /** The user does not pay: the screen ends canceled. */
    protected ActivityResult purchaseScreen(Intent buyIntent) {
        return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    private static String[] listed(String sku, String type) {
        for (String[] item : LISTING) {
            if (item[0].equals(sku) && item[1].equals(type)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] item = listed(sku, type);
                if (item != null) {
                    details.add(new JSONObject().put("productId", item[0]).put("type", item[1])
                            .put("title", item[2]).put("price", item[3])
                            .put("description", item[2] + " for the game").toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (listed(sku, type) == null) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                reply.putInt("RESPONSE_CODE", 7);
                return reply;
            }
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("type", type).putExtra("developerPayload", developerPayload);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    /**
     * Unlike Google Play, this reply has no INAPP_PURCHASE_ITEM_LIST and no
     * INAPP_CONTINUATION_TOKEN, and continuationToken is ignored, so every matching purchase comes
     * back in one reply.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(type)) {
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] purchase = owned.get(purchaseToken);
        if (purchase == null || !purchase[1].equals("inapp")) {
            return 8;
        }
        owned.remove(purchaseToken);
        return 0;
    }
}
