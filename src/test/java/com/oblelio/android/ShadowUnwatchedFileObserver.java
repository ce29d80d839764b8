/*
 * Robolectric shadow that makes the FileObserver constructor, startWatching and stopWatching do
 * nothing, so no file watch is ever set up during tests.
 */
package com.oblelio.android;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;

/**
 * A FileObserver that watches nothing. Robolectric's own opens an inotify instance for every
 * observer and never closes it; every activity makes one (ScreenShotObserver), so a long run uses
 * up the machine's 128 instances per user and later activities fail to start. Tests watch no files.
 */
@Implements(FileObserver.class)
public class ShadowUnwatchedFileObserver {

    /**
     * Only the constructor taking a file list and a mask is replaced. Its empty body creates no
     * watch state.
     */
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
    }

    @Implementation
    protected void startWatching() {
    }

    @Implementation
    protected void stopWatching() {
    }
}
