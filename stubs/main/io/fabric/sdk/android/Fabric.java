package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (not served here): starts the kits it is given and logs which.
 */
public class Fabric {
    public abstract static class Kit {
        protected abstract void onStart(Context context);
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.d("Fabric", "started kit " + kit.getClass().getSimpleName());
        }
    }
}
