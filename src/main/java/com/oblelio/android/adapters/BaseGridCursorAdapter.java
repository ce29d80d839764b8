/*
 * Base class for image grids backed by a cursor. The constructor derives each cell's image size
 * from the screen width, the column count and an aspect ratio. Every bind loads the row's image
 * URL at that size through an image factory, then hands the row to the subclass. Subclasses supply
 * the holder for their layout, the image column name, the row binding, the click intent, a type
 * code and a tracking label. The constructor must run calculateImageDimens before it builds the
 * placeholder and the factory, since both read imageWidth and imageHeight.
 */
package com.oblelio.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oblelio.android.R;
import com.oblelio.android.model.ArtemisImage;
import com.oblelio.android.utils.ImageHelper;
import com.oblelio.android.utils.PicassoHelper;

import java.lang.ref.WeakReference;

public abstract class BaseGridCursorAdapter extends CursorAdapter {

    protected ArtemisImage.Factory artemisImageFactory;
    protected String referrerObjectType;
    protected int imageWidth;
    protected int imageHeight;
    protected int layoutResId;
    /**
     * Held weakly so the drawable can be collected; getPlaceholderImage rebuilds it when that
     * happens.
     */
    protected WeakReference<Drawable> placeholderImageRef;
    protected WeakReference<LayoutInflater> inflaterRef;
    protected int numColumns;
    protected int itemMargin;

    public BaseGridCursorAdapter(Context context, Cursor cursor, int layoutResId, int numColsResId, double imageAspectRatio, ArtemisImage.Placement placement) {
        // Flags 0 request neither auto-requery nor a content observer.
        super(context, cursor, 0);

        this.layoutResId = layoutResId;
        inflaterRef = new WeakReference<>(LayoutInflater.from(context));
        numColumns = context.getResources().getInteger(numColsResId);
        itemMargin = (int) context.getResources().getDimension(R.dimen.field_margin_half);
        calculateImageDimens(context, numColsResId, imageAspectRatio);
        placeholderImageRef = new WeakReference<>(PicassoHelper.getPlaceholderImage(imageWidth, imageHeight));
        artemisImageFactory = new ArtemisImage.Factory(placement, imageWidth, imageHeight);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflaterRef.get().inflate(layoutResId, null);
        BaseGridViewHolder holder = getNewViewHolder(view);

        // Keeping the holder in the tag lets bindView and the subclass's bindViewImpl fetch it
        // without new lookups.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        BaseGridViewHolder holder = (BaseGridViewHolder) view.getTag();

        //set the image height parameter dynamically on viewholder
        holder.image.getLayoutParams().height = imageHeight;

        int count = cursor != null ? cursor.getCount() : 0;
        // Only cells among the last numColumns positions get bottom padding. With 10 rows and 2
        // columns, positions 8 and 9 leave 2 and 1 and are padded, while position 7 leaves 3 and
        // is not. Padding is set on every bind because views are recycled.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                count - cursor.getPosition() <= numColumns ? itemMargin : 0);

        String imageUrl = cursor.getString(cursor.getColumnIndex(getImageUrlColumnName()));

        // The factory rewrites the cursor's URL for this placement and size, and resize makes the
        // request match the cell.
        PicassoHelper
                .with(context)
                .load(artemisImageFactory.makeImage(imageUrl).getUrl())
                .placeholder(getPlaceholderImage(context))
                .resize(imageWidth, imageHeight)
                .into(holder.image);

        // Runs after the image request, so the subclass sees a holder whose image height is
        // already set.
        bindViewImpl(view, context, cursor);
    }

    protected abstract void bindViewImpl(View view, Context context, Cursor cursor);

    protected abstract String getImageUrlColumnName();

    protected abstract BaseGridViewHolder getNewViewHolder(View view);

    /**
     * Returns the intent to open for a tapped cell, where position is a cursor position.
     */
    public abstract Intent getImageClickIntent(Context context, Cursor cursor, int position);

    public abstract int getType();

    public abstract String getTrackingLabel(Cursor c);

    /**
     * Width is the screen width minus a half-field margin on each side and one margin between each
     * pair of columns, split evenly across the columns. Height is width times the ratio. For a
     * 1080-pixel screen, a margin of 8 and 2 columns: 1080 - 16 - 8 = 1056, so width is 528, and a
     * ratio of 1.5 gives a height of 792. Integer division drops any remainder pixels.
     */
    protected void calculateImageDimens(Context context, int numColRes, double imageAspectRatio) {
        int numCols = context.getResources().getInteger(numColRes);
        int imageMargin = (int) context.getResources().getDimension(R.dimen.field_margin_half);

        Point screenDimens = ImageHelper.getScreenDimensions(context);
        int screenWidth = screenDimens.x;
        int availWidth = screenWidth - (imageMargin * 2) - ((numCols - 1) * imageMargin);
        int imageWidth = availWidth / numCols;
        int imageHeight = (int) (imageWidth * imageAspectRatio);

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Returns the cached drawable. If it was never set or has been collected, one is created at
     * the current image size and cached first.
     */
    protected Drawable getPlaceholderImage(Context context) {
        if (placeholderImageRef == null || placeholderImageRef.get() == null) {
            Drawable image = PicassoHelper.getPlaceholderImage(imageWidth, imageHeight);

            placeholderImageRef = new WeakReference<>(image);
        }

        return placeholderImageRef.get();
    }

    /**
     * Holds the image and its overlay. Subclasses extend it with their own fields and return it
     * from getNewViewHolder.
     */
    public static class BaseGridViewHolder {
        public View imageOverlay;
        public ImageView image;

        protected BaseGridViewHolder(View view) {
            imageOverlay = view.findViewById(R.id.imageOverlay);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }
}
