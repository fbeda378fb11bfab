/*
 * Runs the pay client under Robolectric and checks what the game hears. Login stores the user id
 * in both ElexSystem and BDJni and sends the product list to the game. A purchase with no user, or
 * a PayActivity with no PayInfo, fails back through nativePurchaseCallback. PayInfo survives a
 * trip through a Parcel, and the pay sign depends on field values and the app key but not on key
 * order. GameHost.launch clears heard, so each assertion compares the complete list of callbacks
 * the game received.
 */
package com.dalrolio.pay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.dalrolio.pay.client.activity.PayActivity;
import com.dalrolio.pay.client.entity.PayInfo;
import com.dalrolio.utils.ElexSystem;
import com.dalrolio.utils.SignUtil;
import com.im30.bok.BDJni;

import org.cocos2dx.host.GameHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The exact line heard for nativeGetItemListCallback is the list's toString: a first entry
     * that is only the separator, then three entries of the form id@FF@name@FF@price.
     */
    static final String ITEM_LIST = "nativeGetItemListCallback [@FF@, gold_0@FF@100 Gold@FF@$0.99, "
            + "gold_1@FF@550 Gold@FF@$4.99, gold_2@FF@1200 Gold@FF@$9.99]";

    @Test
    public void loginKeepsTheUserAndTheProductListReachesTheGame() throws Exception {
        GameHost.launch();
        GameHost.call("setUserId player1");
        assertEquals("player1", ElexSystem.getUserId());
        assertEquals("player1", BDJni.getUserId());
        // Comparing against a one-element list proves the login produced the item list and no
        // other callback.
        assertEquals(List.of(ITEM_LIST), GameHost.heard);
    }

    @Test
    public void aPurchaseWithNoUserFailsToTheGame() throws Exception {
        // Set before launch, so the purchase below runs with no user id.
        ElexSystem.setUserId("");
        GameHost.launch();
        GameHost.call("requestPurchase gold_0");
        // The two spaces come from GameHost.heard joining name, sku and order with single spaces
        // while the sku is empty.
        assertEquals(List.of("nativePurchaseCallback  {\"code\":1,\"message\":\"mPayUserId is empty!Please use login method\"}"),
                GameHost.heard);
    }

    @Test
    public void payActivityWithNoPayInfoFailsAndFinishes() {
        GameHost.launch();
        // An Intent with no extras gives PayActivity no "PayInfo"; pump then lets the failure
        // callback and the finish go through.
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, new Intent()).setup().get();
        GameHost.pump();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("nativePurchaseCallback  {\"code\":1,\"message\":\"PayActivity onCreate PayInfo is null\"}"),
                GameHost.heard);
    }

    @Test
    public void payInfoComesBackWholeOutOfTheIntent() {
        PayInfo payInfo = new PayInfo();
        payInfo.setProductId("vip_month");
        payInfo.setItemId("item7");
        payInfo.setPayServerOrderId("order9");
        payInfo.setSubscribe(true);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Intent to a Parcel and reading it back makes the extra pass through
        // PayInfo's Parcelable code instead of staying the same object in the Bundle.
        new Intent().putExtra("PayInfo", payInfo).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this loader, the Bundle cannot find PayInfo's class when it unparcels the extra.
        intent.setExtrasClassLoader(PayInfo.class.getClassLoader());
        PayInfo back = intent.getParcelableExtra("PayInfo");
        assertEquals("vip_month", back.getProductId());
        assertEquals("item7", back.getItemId());
        assertEquals("order9", back.getPayServerOrderId());
        assertTrue(back.getSubscribe());
    }

    @Test
    public void paySignChangesWithAnyField() throws Exception {
        ElexSystem.setAppKey("key1");
        String sign = SignUtil.createPaySign(new JSONObject("{\"uid\":\"player1\",\"productId\":\"gold_0\"}"));
        // The same fields in the other order give the same sign, so createPaySign does not depend
        // on the JSON key order.
        assertEquals(sign, SignUtil.createPaySign(new JSONObject("{\"productId\":\"gold_0\",\"uid\":\"player1\"}")));
        assertNotEquals(sign, SignUtil.createPaySign(new JSONObject("{\"uid\":\"player1\",\"productId\":\"gold_1\"}")));
        ElexSystem.setAppKey("key2");
        // Only the app key changed, so the key is part of what is signed.
        assertNotEquals(sign, SignUtil.createPaySign(new JSONObject("{\"uid\":\"player1\",\"productId\":\"gold_0\"}")));
    }
}
