/*
 * Stand-in for the Xtify push SDK (com.xtify.sdk.api, not served). There is no push service here:
 * the SDK keeps its state (XID, enabled flag, tags, notification preferences) in its own
 * SharedPreferences, and deliverMessage hands a message to the app the way the service does when a
 * push arrives: a notification whose tap broadcasts ACTION_NOTIFICATION_CLICKED, and an
 * ACTION_MESSAGE broadcast to the app's XtifyBroadcastReceiver.
 */
package com.xtify.sdk.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class XtifySDK {
    static final String ACTION_REGISTERED = "com.xtify.sdk.api.REGISTERED";
    static final String ACTION_MESSAGE = "com.xtify.sdk.api.MESSAGE";
    static final String ACTION_C2DM_ERROR = "com.xtify.sdk.api.C2DM_ERROR";
    static final String ACTION_NOTIFICATION_CLICKED = "com.xtify.sdk.api.NOTIFICATION_CLICKED";
    static final String EXTRA_ERROR = "com.xtify.sdk.api.ERROR";
    private static final String EXTRA_TITLE = "com.xtify.sdk.NOTIFICATION_TITLE";
    private static final String EXTRA_CONTENT = "com.xtify.sdk.NOTIFICATION_CONTENT";

    private static final String PREFS_NAME = "xtify_sdk";
    private static final String KEY_XID = "xid";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_TAGS = "tags";
    private static final String CHANNEL_ID = "xtify";

    private static int sNotificationId;

    private XtifySDK() { }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Registers once: the first start makes the XID and broadcasts ACTION_REGISTERED. */
    public static void start(Context context, String appKey, String senderId) {
        // appKey and senderId are ignored: the XID is a random UUID made on the device, where the
        // Xtify SDK registers with its push service using them.
        if (getXidKey(context) == null) {
            prefs(context).edit().putString(KEY_XID, UUID.randomUUID().toString()).commit();
            context.sendBroadcast(new Intent(ACTION_REGISTERED).setPackage(context.getPackageName()));
        }
    }

    public static String getXidKey(Context context) {
        return prefs(context).getString(KEY_XID, null);
    }

    public static String getSdkVerNumber() {
        // A fixed string here, in place of the SDK's real version number.
        return "stand-in";
    }

    public static boolean isNotificationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    public static void enableNotification(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, true).commit();
    }

    public static void disableNotification(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, false).commit();
    }

    public static void addTag(Context context, String tag) {
        Set<String> tags = new HashSet<String>(prefs(context).getStringSet(KEY_TAGS, Collections.<String>emptySet()));
        tags.add(tag);
        prefs(context).edit().putStringSet(KEY_TAGS, tags).commit();
    }

    public static void unTag(Context context, String tag) {
        Set<String> tags = new HashSet<String>(prefs(context).getStringSet(KEY_TAGS, Collections.<String>emptySet()));
        tags.remove(tag);
        prefs(context).edit().putStringSet(KEY_TAGS, tags).commit();
    }

    /** A push message arriving; dropped while notifications are disabled. */
    public static void deliverMessage(Context context, Bundle extras) {
        if (!isNotificationEnabled(context)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        String packageName = context.getPackageName();
        int id = ++sNotificationId;

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(prefs.getBoolean(NotificationsPreference.KEY_VIBRATE, true));
        channel.enableLights(prefs.getBoolean(NotificationsPreference.KEY_LIGHTS, true));
        if (!prefs.getBoolean(NotificationsPreference.KEY_SOUND, true)) {
            channel.setSound(null, null);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Intent clicked = new Intent(ACTION_NOTIFICATION_CLICKED).setPackage(packageName).putExtras(extras);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(prefs.getInt(NotificationsPreference.KEY_ICON, context.getApplicationInfo().icon))
                .setContentTitle(extras.getString(EXTRA_TITLE))
                .setContentText(extras.getString(EXTRA_CONTENT))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, clicked,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(id, notification);

        context.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(packageName).putExtras(extras));
    }
}
