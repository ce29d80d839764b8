/*
 * Stand-in for the Xtify push SDK (com.xtify.sdk.api, not served): how its notifications look and
 * sound, kept with the SDK's other state and used by XtifySDK.deliverMessage.
 */
package com.xtify.sdk.api;

import android.content.Context;

public final class NotificationsPreference {
    static final String KEY_SOUND = "sound";
    static final String KEY_VIBRATE = "vibrate";
    static final String KEY_LIGHTS = "lights";
    static final String KEY_ICON = "icon";

    private NotificationsPreference() { }

    public static void setSoundEnabled(Context context, boolean enabled) {
        XtifySDK.prefs(context).edit().putBoolean(KEY_SOUND, enabled).commit();
    }

    public static void setVibrateEnabled(Context context, boolean enabled) {
        XtifySDK.prefs(context).edit().putBoolean(KEY_VIBRATE, enabled).commit();
    }

    public static void setLightsEnabled(Context context, boolean enabled) {
        XtifySDK.prefs(context).edit().putBoolean(KEY_LIGHTS, enabled).commit();
    }

    public static void setIcon(Context context, int iconResId) {
        XtifySDK.prefs(context).edit().putInt(KEY_ICON, iconResId).commit();
    }
}
