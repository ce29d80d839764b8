/*
 * Stand-in for Firebase Performance (firebase-perf, not served): records the launcher activity's
 * start-up times in the log, as there is no backend to send them to.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class AppStartTrace {
    private static final String TAG = "AppStartTrace";

    private AppStartTrace() { }

    public static void setLauncherActivityOnCreateTime(String activity) {
        record("onCreate", activity);
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        record("onStart", activity);
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        record("onResume", activity);
    }

    private static void record(String stage, String activity) {
        Log.d(TAG, activity + " " + stage + " at " + SystemClock.elapsedRealtime() + " ms");
    }
}
