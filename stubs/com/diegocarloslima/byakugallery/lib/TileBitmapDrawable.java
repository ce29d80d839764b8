/*
 * Stand-in for the byakugallery library (not served): decodes an image stream with the platform's
 * BitmapFactory and shows it in the given ImageView.
 */
package com.diegocarloslima.byakugallery.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

public final class TileBitmapDrawable {

    public interface OnInitializeListener {
        void onEndInitialization();
    }

    private TileBitmapDrawable() { }

    /** Shows the placeholder (if any) when the stream does not decode. */
    public static void attachTileBitmapDrawable(ImageView imageView, InputStream is, Drawable placeHolder,
            OnInitializeListener listener) {
        // Decodes the whole image in one pass on the calling thread, while the library's drawable
        // decodes it in tiles.
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        imageView.setImageDrawable(bitmap != null ? new BitmapDrawable(imageView.getResources(), bitmap) : placeHolder);
        if (listener != null) {
            listener.onEndInitialization();
        }
    }
}
