/*
 * Static helpers for scrolling views: one turns off fading edges, and one wraps a context in
 * ContextWrapperEdgeEffect whenever the default over-scroll mode is anything other than
 * OVER_SCROLL_NEVER.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import uk.co.androidalliance.edgeeffectoverride.ContextWrapperEdgeEffect;

public final class ScrollingViewHelper {

    /**
     * A value of -1 means the mode has not been read yet. It is read once from a throwaway
     * ScrollView and then cached for the life of the process.
     */
    private static int overScrollMode = -1;

    public static void initView(View view) {
        view.setVerticalFadingEdgeEnabled(false);
        view.setHorizontalFadingEdgeEnabled(false);
    }

    public static Context getOverScrollContext(Context context) {
        boolean overscrollAffected = getOverScrollMode(context) != View.OVER_SCROLL_NEVER;
        return overscrollAffected ? new ContextWrapperEdgeEffect(context) : context;
    }

    private static int getOverScrollMode(Context c) {
        if (overScrollMode == -1) {
            overScrollMode = new ScrollView(c).getOverScrollMode();
        }
        return overScrollMode;
    }


    private ScrollingViewHelper() {
        super();
    }
}
