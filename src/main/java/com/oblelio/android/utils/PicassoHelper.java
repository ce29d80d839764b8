/*
 * Gives access to Picasso's shared instance and makes placeholders: each call returns a new light
 * gray GradientDrawable whose intrinsic size is the given width and height, so it can reserve that
 * space.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.squareup.picasso.Picasso;

public class PicassoHelper {

    public static Picasso with(Context context) {
        return Picasso.with(context);
    }

    public static Drawable getPlaceholderImage(int width, int height) {
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(Color.LTGRAY);
        placeholder.setSize(width, height);
        return placeholder;
    }
}
