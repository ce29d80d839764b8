/*
 * Reports build facts: isDevelopment checks the manifest's debuggable flag, and isEmulator matches
 * "sdk" in the lower-cased device model.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public final class BuildHelper {

    private BuildHelper() {
    }

    public static boolean isDevelopment(Context context) {
        int flags = context.getApplicationInfo().flags;
        return ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static boolean isEmulator() {
        return StringHelper.toLowerCaseSafe(Build.MODEL).contains("sdk");
    }
}
