/*
 * Game activity on top of the cocos2d-x AppActivity that publishes itself as a static instance and
 * passes each lifecycle callback to SDKManager, which relays it to every registered SDK adapter.
 * Payment and push notification services are set up on create, and payment is torn down on
 * destroy. Activity results go to the adapters first.
 */
package com.im30.bok;

import android.content.Intent;
import android.os.Bundle;

import com.dalrolio.push.client.NotifyManager;
import com.im30.SDK.PayServiceAdapter;

import org.cocos2dx.cpp.AppActivity;

public class BDActivity extends AppActivity {

    private static BDActivity instance = null;

    public static BDActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any SDK setup so that code running from the calls below, and BDJni, can reach
        // this activity; until this line runs, getInstance returns null.
        instance = this;
        SDKManager.getInstance().onCreate(this);

        PayServiceAdapter.initialize(BDActivity.this);
        NotifyManager.getsInstance().initialize(BDActivity.this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKManager.getInstance().onDestroy(this);

        PayServiceAdapter.onDestory();
        // Ends the whole process once the adapters and payment are shut down, so static state such
        // as instance and BDJni's user id starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKManager.getInstance().onResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKManager.getInstance().onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass only sees results that no adapter claimed by returning true.
        if (!SDKManager.getInstance().handleResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
