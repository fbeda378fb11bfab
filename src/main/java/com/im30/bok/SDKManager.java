/*
 * Registry of third-party SDK adapters driven by the activity lifecycle. The singleton is built on
 * first use, and its constructor registers two adapters. Each lifecycle method calls the same
 * method on every adapter. It catches and logs exceptions for each adapter, so a failing SDK does
 * not stop the rest. handleResult stops at the first adapter that claims an activity result. The
 * adapters are held in a HashMap, so the order in which they are called is not their registration
 * order.
 */
package com.im30.bok;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.im30.SDK.FabricManager;
import com.im30.SDK.Hyphenate;

import java.util.HashMap;
import java.util.Map;

public class SDKManager {
    /**
     * Lifecycle contract for each SDK; handleResult returns true only when that SDK has consumed
     * the activity result.
     */
    public interface SDKAdapter {
        void onCreate(Activity activity);
        void onDestroy(Activity activity);
        void onResume(Activity activity);
        void onPause(Activity activity);
        boolean handleResult(int requestCode, int resultCode, Intent data);
    }

    static SDKManager _instance = null;

    /**
     * The first call builds the manager and registers its adapters; later calls return that same
     * object.
     */
    public static SDKManager getInstance() {
        if (_instance == null) {
            _instance = new SDKManager();
        }
        return _instance;
    }

    /**
     * Keys serve only as labels in the logs; putting an existing key again would replace the
     * earlier adapter.
     */
    HashMap<String, SDKAdapter> adapterMap;

    SDKManager() {
        adapterMap = new HashMap<>();
        adapterMap.put("Fabric", FabricManager.getInstance());
        adapterMap.put("Hyphenate", Hyphenate.getInstance());
    }

    void logFailed(String sdk, String func) {
        // For example, logFailed("Hyphenate", "onPause") logs "SDK onPause failed : Hyphenate".
        Log.d("SDKManager", "SDK " + func + " failed : " + sdk);
    }

    public void onCreate(Activity activity) {
        for (Map.Entry<String, SDKAdapter> entry: adapterMap.entrySet()) {
            String sdk = entry.getKey();
            SDKAdapter adapter = entry.getValue();
            // Catching inside the loop means one adapter's exception does not skip the adapters
            // after it.
            try {
                adapter.onCreate(activity);
            }
            catch (Exception e) {
                e.printStackTrace();
                logFailed(sdk, "onCreate");
            }
        }
    }

    public void onDestroy(Activity activity) {
        for (Map.Entry<String, SDKAdapter> entry: adapterMap.entrySet()) {
            String sdk = entry.getKey();
            SDKAdapter adapter = entry.getValue();
            try {
                adapter.onDestroy(activity);
            }
            catch (Exception e) {
                e.printStackTrace();
                logFailed(sdk, "onDestroy");
            }
        }
    }

    public void onResume(Activity activity) {
        for (Map.Entry<String, SDKAdapter> entry: adapterMap.entrySet()) {
            String sdk = entry.getKey();
            SDKAdapter adapter = entry.getValue();
            try {
                adapter.onResume(activity);
            }
            catch (Exception e) {
                e.printStackTrace();
                logFailed(sdk, "onResume");
            }
        }
    }

    public void onPause(Activity activity) {
        for (Map.Entry<String, SDKAdapter> entry: adapterMap.entrySet()) {
            String sdk = entry.getKey();
            SDKAdapter adapter = entry.getValue();
            try {
                adapter.onPause(activity);
            }
            catch (Exception e) {
                e.printStackTrace();
                logFailed(sdk, "onPause");
            }
        }
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, SDKAdapter> entry: adapterMap.entrySet()) {
            String sdk = entry.getKey();
            SDKAdapter adapter = entry.getValue();
            try {
                // An adapter that throws counts as not handling the result, and the loop moves on
                // to the next one.
                if (adapter.handleResult(requestCode, resultCode, data)) {
                    // For example, this logs "SDK Fabric handleResult, req: 100, res: -1".
                    Log.d("SDKManager", String.format("SDK %s handleResult, req: %d, res: %d", sdk, requestCode, resultCode));
                    return true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                logFailed(sdk, "handleResult");
            }
        }
        // Returning false tells BDActivity to pass the result on to its superclass.
        return false;
    }

}
