package com.oblelio.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenSizeHelper {

    /**
     * Smallest-width threshold in dp, compared with >=.
     */
    private static final int TABLET_MIN_DP = 600;

    public static boolean isTablet(Context ctx) {
        return getSmallestDpDimension(ctx) >= TABLET_MIN_DP;
    }

    public static float getSmallestDpDimension(Context ctx) {
        float smallestDp;
        // try to use the system smallest dp value
        Configuration configuration = ctx.getResources().getConfiguration();

        // Falls back to pixel size divided by density. For example 1080x1920 px at density 3.0
        // gives 360x640 dp, so 360 and not a tablet.
        if (configuration.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            smallestDp = (float) configuration.smallestScreenWidthDp;
        } else {
            // not available: use our own calculated dp measurements
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            // calculate min dp available in this screen
            float dpHeight = metrics.heightPixels / metrics.density;
            float dpWidth = metrics.widthPixels / metrics.density;
            smallestDp = Math.min(dpWidth, dpHeight);
        }
        return smallestDp;
    }

}
