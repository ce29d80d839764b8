/*
 * Sets one typeface on the paint both when text is measured and when it is drawn, so measured
 * widths match the drawn glyphs. CustomFontHelper loads the typeface once, when the span is built.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontAssetName) {
        typeface = CustomFontHelper.getFont(context, fontAssetName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
