/*
 * Watches the screenshots folder for files that have finished being written and logs an analytics
 * event tagged with the current screen name. start stores that name and begins watching, and stop
 * ends watching. A file name reported again right after itself, compared without regard to case,
 * is counted only once.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;

import java.io.File;

public class ScreenShotObserver extends FileObserver {

    private static String LOG_TAG = ScreenShotObserver.class.getSimpleName();
    private String mLastTakenPath;
    private static String SCREENSHOT_DIR = "/sdcard/" + Environment.DIRECTORY_PICTURES + "/Screenshots";
    private String screenName;

    public ScreenShotObserver() {
        super(SCREENSHOT_DIR, FileObserver.CLOSE_WRITE);
    }

    public void start(String screenName) {
        this.screenName = screenName;
        super.startWatching();
    }

    public void stop() {
        super.stopWatching();
    }

    @Override
    public void onEvent(int event, String path) {
        // FileObserver can pass a null path, and such an event has no file to report.
        if (path == null) {
            return;
        }
        if (event == FileObserver.CLOSE_WRITE) {
            // Only a name that differs from the last one is tracked, so repeated events for one
            // screenshot log a single event.
            if (mLastTakenPath == null || !path.equalsIgnoreCase(mLastTakenPath)) {
                mLastTakenPath = path;
                File file = new File(SCREENSHOT_DIR, path);

                Context context = JTApp.getInstance().getApplicationContext();
                AnalyticsHelper.trackEvent(context, context.getString(R.string.event_screenshot), screenName, null);
                Log.d(LOG_TAG, "Screenshot taken. " + Uri.fromFile(file) + " " + screenName);
            }
        }
    }
}
