/*
 * Lazily creates one analytics Tracker per TrackerName, each with the tracking ID from resources,
 * and caches it in a singleton so later calls reuse it. The singleton also holds a map of custom
 * dimension values, one per dimension.
 */
package com.oblelio.android.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.oblelio.android.R;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class GATracker {

    public enum TrackerName {
        APP_TRACKER
    }

    private static final GATracker INSTANCE = new GATracker();

    private final Map<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    final Map<GAHelper.CustomDimensions, String> mCustomDimensions = new EnumMap<GAHelper.CustomDimensions, String>(GAHelper.CustomDimensions.class);

    public static GATracker getInstance() {
        return INSTANCE;
    }

    public synchronized Tracker getTracker(TrackerName trackerName, Context context) {
        Tracker tracker = mTrackers.get(trackerName);
        if (tracker == null) {
            // The tracker is made with the application context, so the cached tracker isn't tied
            // to the caller's activity.
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(context.getString(R.string.ga_tracking_id));
            mTrackers.put(trackerName, tracker);
        }
        return tracker;
    }

    public void setCustomDimension(GAHelper.CustomDimensions dimension, String value) {
        // Each dimension holds one value, so a later put replaces the earlier one.
        mCustomDimensions.put(dimension, value);
    }
}
