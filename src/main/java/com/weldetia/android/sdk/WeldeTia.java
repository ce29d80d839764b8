package com.weldetia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.weldetia.android.sdk.http.WeldeTiaHttpService;
import com.weldetia.android.sdk.util.DeviceUtilities;
import com.weldetia.android.sdk.util.Log;
import com.weldetia.android.sdk.util.QueryParamMap;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Static entry points. All state lives in the TC_SHARED_PREF preferences.
 */
public class WeldeTia {

    private static final String TAG = "WeldeTia.WeldeTia";
    private static final String WELDETIA_KEY_NAME = "weldetia.app.key";
    private static final String WELDETIA_SECRET_NAME = "weldetia.app.secret";
    private static final String WELDETIA_URL = "https://api.weldetia.com";

    private static final String SDK_VERSION = "1.71";

    private static final String SHARED_PREF_NAME = "TC_SHARED_PREF";
    private static final String SESSION_ID_KEY = "TC_SESSION_ID";
    private static final String USERAGENT_KEY = "TC_USERAGENT";
    private static final String END_SESSION_TIMESTAMP_KEY = "TC_ES_TIMESTAMP";

    // ISO8601 timestamp with milliseconds and zone offset
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final long END_SESSION_WAIT_TIME_IN_MILLIS = 2 * 60 * 1000; // 2 minutes in ms

    public static void setLoggingEnabled(Boolean loggingEnabled) {
        Log.loggingEnabled = loggingEnabled;
    }

    /*
     * Starts a new session with a new session ID and logs a "Start Session" event,
     * unless the previous session ended within the grace period.
     */
    public static void startSession(Activity activity) {
        // Inside the grace period after endSession, the old session id and user agent are kept and
        // no "Start Session" event is sent.
        if (checkNewSession(activity)) {
            DeviceUtilities.setNewSessionId(SHARED_PREF_NAME, SESSION_ID_KEY, activity);
            getAndSaveUserAgent(activity);
            logEvent("Start Session", activity);
        }
    }

    /*
     * Check if we've already had a session end.
     * If so, and we are still in the grace period, don't start a session.
     * If we are still within the 2 minute grace period, don't start a new session
     */
    private static boolean checkNewSession(Activity activity) {
        boolean isNewSession = true;
        long endSessionTimestamp = getEndSessionTimestamp(activity);
        // A stored value of 0 means no session has ended yet, so the first start is always a new
        // session.
        if (endSessionTimestamp != 0) {
            long currentTimestamp = System.currentTimeMillis();
            // The bound is inclusive. With an end recorded at t, a start at t + 120000 ms reuses
            // the session, while t + 120001 ms starts a new one. A negative difference also counts
            // as inside the grace period.
            if (currentTimestamp - endSessionTimestamp <= END_SESSION_WAIT_TIME_IN_MILLIS) {
                isNewSession = false;
            }
        }
        return isNewSession;
    }

    /*
     * Records the time the session ended
     */
    public static void endSession(Activity activity) {
        // Nothing is sent here. The recorded time is only read by the next startSession.
        setEndSessionTimestamp(activity);
    }

    // Convenience method, calls logEvent with null parameters
    public static void logEvent(String eventName, Activity activity) {
        logEvent(eventName, null, activity);
    }


    /*
     * Call this to register an event
     *
     * the request is sent by WeldeTiaHttpService
     */

    public static void logEvent(String eventName, Map<String, String> eventParameters, Activity activity) {
        // Every failure, such as a missing package info or a bad URL, is logged and the event is
        // dropped. Callers never see an exception.
        try {
            // This runs before the URL is built, because the URL reads the session id back from
            // these same preferences.
            DeviceUtilities.checkAndSetNewSessionId(SHARED_PREF_NAME, SESSION_ID_KEY, activity);

            Uri deeplinkUrl = activity.getIntent().getData();
            String deeplinkQueryString = null;
            if (deeplinkUrl != null) {
                deeplinkQueryString = deeplinkUrl.getQuery();
            }
            Properties tcProperties = DeviceUtilities.getProperties(activity);
            // Forms "key:secret" for basic auth. A missing property appears as the text "null".
            String basicAuthString = String.format("%s:%s",
                    tcProperties.getProperty(WELDETIA_KEY_NAME),
                    tcProperties.getProperty(WELDETIA_SECRET_NAME));

            URL url = getUrlWithQueryString(
                    eventName,
                    deeplinkQueryString,
                    tcProperties,
                    eventParameters,
                    activity);
            // The request itself is sent by the service, not on the caller's thread.
            Intent httpIntent = new Intent(activity, WeldeTiaHttpService.class);
            httpIntent.putExtra("url", url);
            httpIntent.putExtra("basicAuthString", basicAuthString);

            // the url carries the app secret, so only the event name is logged
            Log.d(TAG, "Firing request for event: " + eventName);
            activity.startService(httpIntent);

        }
        catch (Exception e) {
            Log.e(TAG, "Error logging event.", e);
        }
    }

    // Create URL from the host and appended query parameters
    private static URL getUrlWithQueryString(
            String eventName, String queryString, Properties properties, Map<String, String> eventParameters, Context context) throws
            PackageManager.NameNotFoundException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Set the date/time to UTC
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        QueryParamMap queryParams = new QueryParamMap();
        queryParams.put("timestamp", sdf.format(calendar.getTime()));
        queryParams.put("appid", properties.getProperty(WELDETIA_KEY_NAME));
        queryParams.put("secret", properties.getProperty(WELDETIA_SECRET_NAME));
        queryParams.put("eventname", eventName);

        // include the saved session id, if any
        String sessionid = sharedPreferences.getString(SESSION_ID_KEY, "");
        if (!"".equals(sessionid)) {
            queryParams.put("sessionid", sessionid);
        }

        // include the saved user agent, if any
        String useragent = sharedPreferences.getString(USERAGENT_KEY, "");
        if (!"".equals(useragent)) {
            queryParams.put("useragent", useragent);
        }

        queryParams.put("androidid", DeviceUtilities.getDeviceId(context));
        queryParams.put("make", android.os.Build.MANUFACTURER);
        queryParams.put("model", android.os.Build.MODEL);
        // This can throw NameNotFoundException, which ends up in logEvent's catch.
        queryParams.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        queryParams.put("sdkversion", SDK_VERSION);
        queryParams.put("os", "Android");
        queryParams.put("osversion", android.os.Build.VERSION.RELEASE);

        // The result is either empty or starts with "&", so it is appended directly after the
        // built query string.
        String deeplinkParams = parseQueryString(queryString);

        // add all custom Map items as extra params
        if (eventParameters != null) {
            queryParams.addCustomParams(eventParameters);
        }

        URL url = new URL(
                String.format("%s/events?%s%s", WELDETIA_URL, queryParams.buildQueryString(), deeplinkParams));

        // Create an absolute URI from the URL, keeping the already escaped query as it is
        URI uri = new URI(url.toString());

        return uri.toURL();
    }


    /*
     * Get the user agent from DeviceUtilities and store it in Shared Prefs
     */
    private static void getAndSaveUserAgent(Activity mainActivity) {
        // Saved once per new session, so events within the session reuse the stored value.
        String useragent = DeviceUtilities.getUserAgent(mainActivity.getApplicationContext());
        SharedPreferences.Editor sharedPreferencesEditor = mainActivity.getApplicationContext().getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString(USERAGENT_KEY, useragent);
        sharedPreferencesEditor.commit();
    }


    /*
     * Get the timestamp of the last end session
     *
     * if in within the grace period, then don't create a new session
     */

    private static long getEndSessionTimestamp(Activity activity) {
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(END_SESSION_TIMESTAMP_KEY, 0);
    }


    /*
     * Set the timestamp of the last end session
     */

    private static void setEndSessionTimestamp(Activity activity) {
        SharedPreferences.Editor sharedPreferencesEditor = activity.getApplicationContext().getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        // Each call overwrites the previous end time.
        sharedPreferencesEditor.putLong(END_SESSION_TIMESTAMP_KEY, System.currentTimeMillis());
        sharedPreferencesEditor.commit();
    }


    /*
     * Collect the deeplink query params whose key starts with "tc"
     * as &_[key]=[value] pairs, with the value escaped.
     */

    private static String parseQueryString(String queryString) throws UnsupportedEncodingException {
        String deeplinkParams = "";
        if (queryString != null) {
            String[] splitParams = queryString.split("&");
            if (splitParams != null) {
                for (String param: splitParams) {
                    String[] keyAndVal = param.split("=");
                    // Only pairs with exactly one "=" and a nonempty value are kept. For example,
                    // "tcsrc=mail&ref=x&tcy=&tcz=a=b" yields only "&_tcsrc=" followed by the
                    // escaped "mail". The key match is case-sensitive, and the key is copied
                    // without escaping.
                    if (keyAndVal.length == 2 && keyAndVal[0].startsWith("tc")) {
                        deeplinkParams += String.format("&_%s=%s", keyAndVal[0], DeviceUtilities.escapeUrlString(keyAndVal[1]));
                    }
                }
            }
        }
        return deeplinkParams;
    }
}
