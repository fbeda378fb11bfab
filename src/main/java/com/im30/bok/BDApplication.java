/*
 * Application subclass that adds nothing to the default startup.
 */
package com.im30.bok;

import android.app.Application;

public class BDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
