/*
 * Drives the Google in-app billing channel end to end through GameHost and a PlayStore. The store
 * that launch installs never pays, so a purchase ends in a cancel, and an unknown sku fails with
 * response 4. PaidPlayStore signs every purchase with its own RSA pair: a channel rebuilt with
 * that pair's public key accepts and consumes the purchase, while the channel's configured key
 * refuses it with -1003. Owned purchases are delivered at login and on a PURCHASES_UPDATED
 * broadcast, and a subscription is delivered but stays owned. heard.get(0) is always the item list
 * sent at login, so purchase results are read from index 1.
 */
package com.dalrolio.pay.client.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.util.Base64;

import com.dalrolio.pay.client.entity.PayInfo;
import com.im30.SDK.PayServiceAdapter;
import com.im30.bok.BDActivity;

import org.cocos2dx.host.GameHost;
import org.cocos2dx.host.PlayStore;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Prefix of every billing failure callback; the tests append the response code and the
     * message.
     */
    static final String FAILED = "nativePurchaseCallback  {\"code\":1,\"message\":\"onIabPurchaseFinished Error Response:";

    /** The Play Store set to paid by the test: purchases are signed with the test's own key pair. */
    static class PaidPlayStore extends PlayStore {
        final KeyPair keys;

        PaidPlayStore() throws Exception {
            // A fresh 2048-bit pair per store means only this store's public key can verify its
            // signatures.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }

        /**
         * Exposes the inherited map of owned purchases, keyed by purchase token, so tests can see
         * what was consumed.
         */
        Map<String, String[]> owned() {
            return owned;
        }

        /**
         * Marks sku as owned and returns its token "token-" + sku; owning the same sku again
         * overwrites the entry, since the token repeats.
         */
        String own(String sku, String type, String payload) throws Exception {
            JSONObject data = new JSONObject().put("orderId", "GPA." + sku).put("packageName", "com.im30.bok")
                    .put("productId", sku).put("purchaseTime", 1).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + sku);
            if (type.equals("subs")) {
                data.put("autoRenewing", true);
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            // The exact string that is signed is also stored as the purchase data, so the verifier
            // sees byte-identical text.
            signer.update(data.toString().getBytes("UTF-8"));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            // Entry layout is {sku, type, data, signature}; purchaseScreen reads indexes 2 and 3.
            owned.put("token-" + sku, new String[] {sku, type, data.toString(), signature});
            return "token-" + sku;
        }

        @Override
        protected ActivityResult purchaseScreen(Intent buy) {
            try {
                String[] purchase = owned.get(own(buy.getStringExtra("sku"), buy.getStringExtra("type"), buy.getStringExtra("developerPayload")));
                return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchase[2]).putExtra("INAPP_DATA_SIGNATURE", purchase[3]));
            } catch (Exception e) {
                // purchaseScreen cannot throw checked exceptions, so signing errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Launches the game with the paid store; the channel is made anew with the test's public key. */
    static PaidPlayStore launchPaid(boolean testKey) throws Exception {
        // launch installs the default store first; installing the paid one afterwards replaces it
        // for the rest of the test.
        BDActivity activity = GameHost.launch().get();
        PaidPlayStore store = PlayStore.install(new PaidPlayStore());
        if (testKey) {
            ChannelParamInfo paramInfo = new ChannelParamInfo(ChannelConfig.CHANNELCODE_GOOGLEIABILLING);
            paramInfo.put(ChannelConfig.PARAMKEY_ENCODEDGOOGLEKEY, Base64.encodeToString(store.keys.getPublic().getEncoded(), Base64.NO_WRAP));
            // Replaces the channel with one whose encoded Google key is this store's public key,
            // reusing the old channel's callback so results still reach the game.
            ChannelFactory.createChannel(activity, paramInfo, ChannelFactory.getChannel().mPayCallBack);
        } else {
            // Rebuilds the channel with its original parameters, so its key cannot verify this
            // store's signatures.
            ChannelFactory.createChannel(activity, ChannelFactory.getChannel().mParamInfo, ChannelFactory.getChannel().mPayCallBack);
        }
        // Lets the new channel's setup run before the test starts buying.
        GameHost.pump();
        return store;
    }

    static boolean logged(String message) {
        // Exact match on the message under the ElexPay tag, in the order logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ElexPay")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anUnpaidPurchaseEndsInACancel() throws Exception {
        PayServiceAdapter.setDebugMode();
        GameHost.launch();
        GameHost.call("setUserId player1");
        GameHost.call("requestPurchase gold_1");
        assertTrue(logged("onIabPurchaseFinished isCancel"));
        // Only the login's item list was heard, so a cancelled purchase sends nothing to the game.
        assertEquals(1, GameHost.heard.size());
    }

    @Test
    public void anUnknownProductFailsToTheGame() throws Exception {
        GameHost.launch();
        GameHost.call("setUserId player1");
        GameHost.call("requestPurchase nosuch");
        // Response 4 is what the default store gives for a sku it does not sell.
        assertEquals(FAILED + "4 Msg: Unable to buy item\"}", GameHost.heard.get(1));
    }

    @Test
    public void aPaidPurchaseSucceedsAndIsConsumed() throws Exception {
        PaidPlayStore store = launchPaid(true);
        GameHost.call("setUserId player1");
        GameHost.call("requestPurchase gold_1");
        // Success carries the sku and an empty order; the empty owned map shows the purchase was
        // consumed.
        assertEquals("nativePurchaseCallback gold_1 ", GameHost.heard.get(1));
        assertTrue(store.owned().isEmpty());
    }

    @Test
    public void aPurchaseSignedByAnotherKeyIsRefused() throws Exception {
        launchPaid(false);
        GameHost.call("setUserId player1");
        GameHost.call("requestPurchase gold_1");
        assertEquals(FAILED + "-1003 Msg: Signature verification failed\"}", GameHost.heard.get(1));
    }

    @Test
    public void ownedPurchasesAreHandedToTheGameOnItsThreadAtLoginAndOnPurchasesUpdated() throws Exception {
        PaidPlayStore store = launchPaid(true);
        // Owned before login, so the login-time query finds and delivers it.
        store.own("gold_2", "inapp", "{}");
        GameHost.call("setUserId player1");
        assertTrue(GameHost.heard.get(0).startsWith("nativeGetItemListCallback"));
        assertEquals("nativePurchaseCallback gold_2 ", GameHost.heard.get(1));
        assertTrue(store.owned().isEmpty());
        store.own("gold_0", "inapp", "{}");
        // The broadcast makes the channel query owned purchases again; pump lets that query and
        // the consume finish.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        GameHost.pump();
        assertEquals("nativePurchaseCallback gold_0 ", GameHost.heard.get(2));
        assertTrue(store.owned().isEmpty());
    }

    @Test
    public void aSubscriptionRunsTheSubscriptionFlowAndIsNotConsumed() throws Exception {
        PaidPlayStore store = launchPaid(true);
        GameHost.call("setUserId player1");
        PayInfo payInfo = new PayInfo();
        payInfo.setProductId("vip_month");
        // Called directly rather than through BDJni; pump runs the subscription flow and its
        // purchase screen.
        ChannelFactory.doSubscribe(payInfo);
        GameHost.pump();
        assertEquals("nativePurchaseCallback vip_month ", GameHost.heard.get(1));
        // The token is still owned, so a subscription is delivered but not consumed.
        assertTrue(store.owned().containsKey("token-vip_month"));
    }
}
