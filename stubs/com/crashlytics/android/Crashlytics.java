/*
 * Stand-in for Crashlytics (com.crashlytics.android, not served): a Fabric kit; there is no crash
 * backend here to report to.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * An empty body in this stub, unlike Crashlytics, which reports crashes.
 */
public class Crashlytics extends Kit {
}
