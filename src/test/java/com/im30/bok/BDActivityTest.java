/*
 * Checks what BDActivity sets up at launch and how SDKManager treats its adapters. Launch must
 * start both Fabric kits, choose GoogleIABilling as the pay channel, leave no SDKManager error log
 * and make Hyphenate usable. The version string comes from the package info, an adapter that
 * throws is logged and skipped while the others still run, and push registration either runs at
 * start or reuses an id already stored. Log checks read ShadowLog by tag, so each assertion sees
 * only its own component's messages.
 */
package com.im30.bok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalrolio.pay.client.channel.ChannelFactory;
import com.dalrolio.pay.client.channel.googleiabilling.GoogleIABilling;
import com.google.android.gcm.GCMRegistrar;

import org.cocos2dx.host.GameHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BDActivityTest {

    /**
     * Collects the messages logged under one tag, in the order they were logged.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void onCreateStartsBothAdaptersAndThePayService() throws Exception {
        GameHost.launch();
        assertEquals(List.of("started kit Crashlytics", "started kit CrashlyticsNdk"), logs("Fabric"));
        assertTrue(ChannelFactory.getChannel() instanceof GoogleIABilling);
        // No SDKManager message means no adapter failed during launch.
        assertTrue(logs("SDKManager").isEmpty());
        GameHost.call("hyphenateLogin player1 secret");
        assertTrue(GameHost.heard.contains("onHyphenateLogin 0 "));
    }

    @Test
    public void getVersionIsVersionNameDotVersionCode() {
        GameHost.launch();
        // The test's name reads this as version name and version code joined by a dot.
        assertEquals("1.2.34", BDJni.getVersion());
    }

    @Test
    public void anAdapterThatThrowsIsLoggedAndSkipped() {
        Activity activity = GameHost.launch().get();
        final List<String> calls = new ArrayList<>();
        SDKManager manager = SDKManager.getInstance();
        // Added after launch, so only onResume is exercised on these adapters.
        manager.adapterMap.put("Broken", new Adapter() {
            @Override
            public void onResume(Activity a) {
                throw new IllegalStateException("broken");
            }
        });
        manager.adapterMap.put("Counting", new Adapter() {
            @Override
            public void onResume(Activity a) {
                calls.add("onResume");
            }
        });
        // The finally block removes both adapters even if onResume throws, so the shared
        // SDKManager instance carries them into no later test.
        try {
            manager.onResume(activity);
        } finally {
            manager.adapterMap.remove("Broken");
            manager.adapterMap.remove("Counting");
        }
        // Counting ran whichever order the map gives, so a throw in one adapter does not stop the
        // others.
        assertEquals(List.of("onResume"), calls);
        assertEquals(List.of("SDK onResume failed : Broken"), logs("SDKManager"));
    }

    @Test
    public void startRegistersForPushAndTheIdReachesNotifyManager() {
        GameHost.launch();
        String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        // A non-empty id shows the registration finished during launch.
        assertFalse(regId.isEmpty());
        assertEquals(List.of("onPushRegistSuccess regId: " + regId), logs("NotifyManager"));
    }

    @Test
    public void aStoredPushIdIsReportedWithoutANewRegistration() {
        // Stores an id in GCM's preferences before launch, so start finds it already registered.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .edit().putString("regId", "stored-id").commit();
        GameHost.launch();
        assertEquals(List.of("onPushRegistSuccess regId: stored-id"), logs("NotifyManager"));
        // No GCMIntentService log shows no new registration ran.
        assertTrue(logs("GCMIntentService").isEmpty());
        assertEquals("stored-id", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));
    }

    /**
     * No-op adapter, so each test overrides only the callback it needs.
     */
    static class Adapter implements SDKManager.SDKAdapter {
        public void onCreate(Activity activity) {}
        public void onDestroy(Activity activity) {}
        public void onResume(Activity activity) {}
        public void onPause(Activity activity) {}
        public boolean handleResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}
