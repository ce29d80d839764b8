/*
 * Reads the display metrics to give the screen size in pixels and to turn scaled pixels into
 * pixels; the cast truncates, so 14 sp at a scale of 1.3 gives 18.2, returned as 18.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ImageHelper {

    public static Point getScreenDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int spToPixels(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
