package com.oblelio.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.views.CustomFontView;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * Utility for helping us with custom fonts.
 * 
 */
public final class CustomFontHelper {
    public static final String TAG = "UiUtil";

    /**
     * Keyed by asset name. Soft references let the GC reclaim unused typefaces, and getFont
     * recreates any that were cleared.
     */
    private static final Hashtable<String, SoftReference<Typeface>> FONT_CACHE = new Hashtable<String, SoftReference<Typeface>>();
    
    private CustomFontHelper() {
    }

    /**
     * Entrypoint to set a custom font value.
     * @param v View to set it on (CustomFontView/TextView)
     * @param ctx Application context
     * @param attrs The custom attributes
     * @param attributeSet The styleable attribute set.
     * @param fontId The resId for the custom font.
     * @param typeFaceId The resId for the type face.
     */
    public static void setCustomFont(View v, Context ctx, AttributeSet attrs, int[] attributeSet, int fontId, int typeFaceId) {
        // The strings are read out before recycle, because the TypedArray must not be used after
        // it is recycled.
        final TypedArray customStyle = ctx.obtainStyledAttributes(attrs, attributeSet);
        String customFont = customStyle.getString(fontId);
        String customTypeFace = customStyle.getString(typeFaceId);
        
        setCustomFont(v, ctx, customFont, customTypeFace);
        
        customStyle.recycle();
    }


    /**
     * Apply a custom font to the given view.
     * @param v View to set it on (CustomFontView/TextView)
     * @param ctx Application context
     * @param asset Name of the asset to fetch the font from.
     * @return True if the font was applied, false otherwise.
     */
    public static boolean setCustomFont(View v, Context ctx, String asset, String typeFace) {
        boolean success = true;

        // Skipped in edit mode, i.e. the layout editor preview, where loading fonts from assets is
        // not attempted. A null or empty asset returns false.
        if (!v.isInEditMode() && !TextUtils.isEmpty(asset)) {
            try {
                Typeface tf = getFont(ctx, asset);
                
                // Only an exact match with the typeface_bold string gives BOLD. Null or any other
                // value gives NORMAL.
                String bold = JTApp.getInstance().getResources().getString(R.string.typeface_bold);
                
                // A view that is neither type gets no font, yet the method still returns true.
                if (v instanceof CustomFontView) {
                    CustomFontView cfv = (CustomFontView) v;
                    cfv.setTypeface(tf, typeFace != null && typeFace.equals(bold) ? Typeface.BOLD : Typeface.NORMAL);
                } else if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.setTypeface(tf, typeFace != null && typeFace.equals(bold) ? Typeface.BOLD : Typeface.NORMAL);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: " + asset, e);
                // Any failure, such as a missing asset file, is logged and reported as false.
                success = false;
            }
        } else {
            success = false;
        }

        return success;

    }

    /**
     * Fetch the Typeface for a particular name. If it has not been fetched
     * explicitly yet, it will be added to the cache.
     * 
     * @param c
     *            Application context
     * @param name
     *            Name of the asset.
     * @return Typeface
     */
    public static Typeface getFont(Context c, String name) {
        // The lock covers both the lookup and the put, so two threads cannot each create and cache
        // the same font.
        synchronized (FONT_CACHE) {
            if (FONT_CACHE.get(name) != null) {
                SoftReference<Typeface> ref = FONT_CACHE.get(name);
                if (ref.get() != null) {
                    return ref.get();
                }
            }

            // Assets are read from the fonts folder, e.g. name "Example.ttf" loads
            // assets/fonts/Example.ttf.
            Typeface typeface = Typeface.createFromAsset(c.getAssets(), "fonts/" + name);
            FONT_CACHE.put(name, new SoftReference<Typeface>(typeface));
            
            return typeface;
        }
    }
}
