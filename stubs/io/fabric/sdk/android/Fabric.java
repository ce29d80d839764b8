/*
 * Stand-in for Fabric (io.fabric.sdk.android, not served): there is no Fabric backend here, so
 * starting only logs the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() { }

    /**
     * Returns a new Fabric on each call here, unlike Fabric, which keeps one instance and starts
     * the kits once.
     */
    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
        return new Fabric();
    }
}
