/*
 * Binds sale rows from a Cursor into grid cells through the base grid adapter. Each cell shows the
 * upper-cased sale name and, under a condition, a countdown to the sale's end. Tapping a cell
 * builds an intent that opens the sale's products. The type given at construction decides, in both
 * places, whether end-date text is computed, and it is also passed on as the referrer and returned
 * by getType.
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
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.StringHelper;

public class SalesAdapter extends BaseGridCursorAdapter {
    
    private final int type;
    /**
     * Passed to the base adapter, which uses it, together with the sales column count, to size the
     * cell images.
     */
    private static final double IMAGE_ASPECT_RATIO = 31.0 / 44.0;
    
    public SalesAdapter(final Context context, Cursor cursor, final int layout, int type) {
        super(context, cursor, layout, R.integer.sales_num_columns, IMAGE_ASPECT_RATIO, ArtemisImage.Placement.ListOfSales);
        this.type = type;
    }
    
    @Override
    protected BaseGridViewHolder getNewViewHolder(View view) {
        // The base class gets this sale-specific holder, which bindViewImpl later reads back from
        // the view's tag.
        return new ViewHolder(view);
    }

	@Override
	protected String getImageUrlColumnName() {
		return "image";
	}

	@Override
	protected void bindViewImpl(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// Sale Name
		String fname = StringHelper.toUpperCaseSafe(cursor.getString(cursor.getColumnIndex("name")));
		holder.txtSaleName.setText(fname);

		// Sale Ends
		Boolean displayCountdown = cursor.getInt(cursor.getColumnIndex("show_timer")) == 1;
		if(type != 1 && displayCountdown) {
		    String endDate = cursor.getString(cursor.getColumnIndex("end_date"));
			endDate = DateTimeHelper.getSaleEndIntervalString(endDate);
		    holder.txtSaleEnds.setText(endDate);
		    holder.txtSaleEnds.setVisibility(View.VISIBLE);
		} else {
		    holder.txtSaleEnds.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Intent getImageClickIntent(Context ctx, Cursor cursor, int position) {
		// Launches the sale into a grid of products
		Intent intent = null;
		// A position the cursor cannot move to leaves the intent null, so callers must handle a
		// null result.
		if(cursor.moveToPosition(position)) {
            long saleId = cursor.getLong(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
			// For type 1 no end-date text is computed, and the products screen receives a null
			// secondary title.
			String endDate = type != 1 ? DateTimeHelper.getSaleEndIntervalString(cursor.getString(cursor.getColumnIndex("end_date"))) : null;
            Boolean displayCountdown = cursor.getInt(cursor.getColumnIndex("show_timer")) == 1;
            // The intent asks the products screen to clear filters and passes on the sale id, its
            // name as the title, the countdown text and the show_timer flag.
            intent = new Intent(ctx, ProductsActivity.class)
                .putExtra("clear_filters", true)
                .putExtra("referrer", type)
                .putExtra("sale_id", saleId)
                .putExtra("primary_title", name)
                .putExtra("secondary_title", endDate)
                .putExtra("show_timer", displayCountdown);
		}
		return intent;
	}

	@Override
	public int getType() {
		return type;
	}
	
	@Override
	public String getTrackingLabel(Cursor cursor) {
	    // Tracking uses the sale name at the cursor's current row.
	    return cursor.getString(cursor.getColumnIndex("name"));
	}
	
	private static final class ViewHolder extends BaseGridViewHolder {
		TextView txtSaleName;
		TextView txtSaleEnds;

		private ViewHolder(View view) {
			super(view);
			txtSaleName = (TextView) view.findViewById(R.id.txtSaleName);
			txtSaleEnds = (TextView) view.findViewById(R.id.txtSaleEnds);
		}
	}
}
