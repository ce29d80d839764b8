/*
 * Provides device and session helpers: a random session UUID kept in private shared preferences,
 * settings loaded from a properties asset, the ANDROID_ID, the http.agent system property and
 * UTF-8 URL encoding.
 */
package com.weldetia.android.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.UUID;

public class DeviceUtilities {

    /**
     * The app key and secret are read from this file in the app's assets.
     */
    private static final String PROPERTIES_ASSET = "weldetia.properties";

    public static void setNewSessionId(String prefName, String key, Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Always replaces any earlier ID; commit writes to disk before returning, so the new ID is
        // stored even if the process ends right after.
        prefs.edit().putString(key, UUID.randomUUID().toString()).commit();
    }

    public static void checkAndSetNewSessionId(String prefName, String key, Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Only a missing key gets an ID, so one ID lasts across launches until setNewSessionId is
        // called again.
        if (!prefs.contains(key)) {
            setNewSessionId(prefName, key, activity);
        }
    }

    public static Properties getProperties(Context context) throws IOException {
        Properties properties = new Properties();
        InputStream in = context.getAssets().open(PROPERTIES_ASSET);
        try {
            properties.load(in);
        } finally {
            // Closes the asset even when load throws; a missing asset fails earlier, at open, with
            // an IOException.
            in.close();
        }
        return properties;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent");
    }

    public static String escapeUrlString(String value) throws UnsupportedEncodingException {
        // Uses form encoding: a space becomes "+" and other reserved characters become %XX, so "a
        // b&c" becomes "a+b%26c".
        return URLEncoder.encode(value, "UTF-8");
    }
}
