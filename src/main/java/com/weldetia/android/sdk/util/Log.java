/*
 * Wraps android.util.Log; d compares against Boolean.TRUE, so a null loggingEnabled counts as off
 * instead of throwing on unboxing.
 */
package com.weldetia.android.sdk.util;

/**
 * Debug output goes to logcat only while loggingEnabled is set; errors always do.
 */
public class Log {

    public static Boolean loggingEnabled = false;

    public static void d(String tag, String message) {
        if (Boolean.TRUE.equals(loggingEnabled)) {
            android.util.Log.d(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
