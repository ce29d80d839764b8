/*
 * Draws one fixed string at a fixed point with the caller's Paint. The point is the left end of
 * the text's baseline, as Canvas.drawText takes it, and the drawable's bounds play no part.
 */
package com.oblelio.android.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;
    private final int x;
    private final int y;

    public TextDrawable(String text, Paint paint, int x, int y) {
        this.text = text;
        this.paint = paint;
        this.x = x;
        this.y = y;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Changes the caller's Paint itself, not a copy, so anything else drawing with that Paint
        // is affected too.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
