/*
 * Fills a category grid from a cursor. Each cell shows the category image, sized by the base
 * class, and the category name in upper case. Tapping a cell builds an intent that opens the
 * product list for that category.
 */
package com.oblelio.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.model.ArtemisImage;
import com.oblelio.android.utils.StringHelper;

public class CategoriesAdapter extends BaseGridCursorAdapter {

    /**
     * Height-to-width ratio passed to the base class, where cell height is width times this value.
     */
    private static final double IMAGE_ASPECT_RATIO = 0.7011494252873564;
    private long categoryId = -1;

    public CategoriesAdapter(Context context, Cursor cursor, int layoutResId, long categoryId) {
        // The column count comes from the categories_num_columns integer resource.
        super(context, cursor, layoutResId, R.integer.categories_num_columns, IMAGE_ASPECT_RATIO, ArtemisImage.Placement.ListOfCategories);

        this.categoryId = categoryId;
        // Sent as the referrer_object_type extra in every click intent.
        this.referrerObjectType = "category";
    }

    @Override
    protected BaseGridViewHolder getNewViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void bindViewImpl(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String categoryName = cursor.getString(cursor.getColumnIndex("name"));
        categoryName = StringHelper.toUpperCaseSafe(categoryName);

        holder.txtCategoryName.setText(categoryName);
    }

    @Override
    protected String getImageUrlColumnName() {
        // Column from which the base class reads each cell's image URL.
        return "img_url";
    }

    @Override
    public Intent getImageClickIntent(Context context, Cursor cursor, int position) {
        Intent intent = null;
        // Moves the shared cursor to the tapped position and returns null if that position does
        // not exist.
        if (cursor.moveToPosition(position)) {
            // The intent carries this row's _id, not the categoryId passed to the constructor.
            long categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
            String primaryTitle = cursor.getString(cursor.getColumnIndex("name"));

            intent = new Intent(context, ProductsActivity.class)
                    .putExtra("referrer_object_type", referrerObjectType)
                    .putExtra("referrer", getType())
                    .putExtra("category_id", categoryId)
                    .putExtra("primary_title", primaryTitle);
        }

        return intent;
    }

    @Override
    public int getType() {
        // Fixed code this adapter reports; it is also sent as the referrer extra.
        return 2;
    }

    @Override
    public String getTrackingLabel(Cursor c) {
        // Reads the name column at the cursor's current position, so the caller must move the
        // cursor to the row first.
        return c.getString(c.getColumnIndex("name"));
    }

    private static final class ViewHolder extends BaseGridViewHolder {
        TextView txtCategoryName;

        private ViewHolder(View view) {
            super(view);

            txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
        }
    }
}
