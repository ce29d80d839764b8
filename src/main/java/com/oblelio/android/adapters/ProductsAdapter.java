/*
 * Shows product rows from a Cursor as a grid. Each adapter row is one LinearLayout that holds
 * numColumns product cells. getCount reports rows instead of products, so the cursor position
 * handed to bindView is a row index. bindView then moves the cursor to each cell's product before
 * binding it. While binding, bindProductItemView stores the product and sale ids in fields, then
 * immediately builds the click intent from those fields, so the intent always carries the product
 * bound just before it. Tracking uses the search helper's query when a helper was supplied;
 * otherwise it uses the product name.
 */
package com.oblelio.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.model.ArtemisImage;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.PicassoHelper;
import com.oblelio.android.utils.ProductSearchHelper;
import com.oblelio.android.utils.StringHelper;

public class ProductsAdapter extends BaseGridCursorAdapter {
    
    private static final double IMAGE_ASPECT_RATIO = 1.5172413793103448;
    private long productId;
    private long saleId;
    private long categoryId;
    private String searchQuery;
    private final ProductSearchHelper productSearchHelper;
    
    public ProductsAdapter(final Context context, Cursor cursor, final int layout, ProductSearchHelper productSearchHelper) {
        // The helper-only constructor fixes the referrer to "sale" and the category to -1 and has
        // no search query; the other two shortcuts pass a null helper.
        this(context, cursor, layout, productSearchHelper, "sale", -1, null);
    }
    
    public ProductsAdapter(final Context context, Cursor cursor, final int layout, String type, String searchQuery) {
        this(context, cursor, layout, null, type, -1, searchQuery);
    }
    
    public ProductsAdapter(final Context context, Cursor cursor, final int layout, String type, long categoryId) {
        this(context, cursor, layout, null, type, categoryId, null);
    }
    
    public ProductsAdapter(final Context context, Cursor cursor, final int layout, ProductSearchHelper productSearchHelper, String referrerObjectName, long categoryId, String searchQuery) {
        super(context, cursor, layout, R.integer.products_num_columns, IMAGE_ASPECT_RATIO, ArtemisImage.Placement.ListOfProducts);
        // The referrer name goes into referrerObjectType, which getImageClickIntent copies into
        // the detail intent as "referrer_object_type".
        this.referrerObjectType = referrerObjectName;
        this.productSearchHelper = productSearchHelper;
        this.categoryId = categoryId;
        this.searchQuery = searchQuery;
    }
    
    @Override
    protected BaseGridViewHolder getNewViewHolder(View view) {
        return null;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout rowView = (LinearLayout) inflaterRef.get().inflate(R.layout.item_product_row, null);
        int spacing = (int) context.getResources().getDimension(R.dimen.field_margin_half);
        // Builds the fixed set of cells for one row up front. bindView later hides any cell that
        // has no product, instead of removing it.
        ViewHolder[] colViewHolders = new ViewHolder[numColumns];
        for (int i = 0; i < numColumns; i++) {
            View colView = inflaterRef.get().inflate(layoutResId, null);
            LinearLayout.LayoutParams colParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            // Every cell has the image's width and height. Only cells after the first get a left
            // margin, so with 2 columns the gap appears between the cells and not at the left
            // edge.
            colParams.leftMargin = i == 0 ? 0 : spacing;
            colParams.bottomMargin = spacing;
            colViewHolders[i] = new ViewHolder(colView);
            rowView.addView(colView, colParams);
        }
        RowViewHolder holder = new RowViewHolder(colViewHolders);
        rowView.setTag(holder);
        return rowView;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Counts products, not rows; the row position is read before the loop moves the cursor.
        int count = cursor.getCount();
        final int rowPos = cursor.getPosition();
        RowViewHolder rowHolder = (RowViewHolder) view.getTag();
        for (int colPos = 0; colPos < numColumns; colPos++) {
            // Products are laid out row by row: with 2 columns, row 3 covers products 6 and 7. If
            // there are 7 products, product 7 is past the end and its cell is hidden.
            int cursorPos = numColumns * rowPos + colPos;
            if (cursorPos < count) {
                // Moves the shared cursor onto this cell's product, so the reads in
                // bindProductItemView refer to it; the cursor is left on the last bound product
                // afterwards.
                cursor.moveToPosition(cursorPos);
                rowHolder.itemHolders[colPos].item.setVisibility(View.VISIBLE);
                bindProductItemView(rowHolder.itemHolders[colPos], context, cursor);
            } else {
                rowHolder.itemHolders[colPos].item.setVisibility(View.GONE);
            }
        }
    }
    
    public void bindProductItemView(ViewHolder holder, Context context, final Cursor cursor) {
        final Context ctx = context;
        
        // Use the same height and width for the image as for the column in newView
        holder.image.getLayoutParams().width = imageWidth;
        holder.image.getLayoutParams().height = imageHeight;
        
        String imageUrl = cursor.getString(cursor.getColumnIndex(getImageUrlColumnName()));
        PicassoHelper.with(context).load(artemisImageFactory.makeImage(imageUrl).getUrl()).placeholder(getPlaceholderImage(context)).resize(imageWidth, imageHeight).into(holder.image);
        
        // These ids are kept in fields only until getImageClickIntent reads them a few lines
        // below; each bind overwrites them.
        productId = cursor.getLong(cursor.getColumnIndex("_id"));
        saleId = cursor.getLong(cursor.getColumnIndex("sale_id"));
        
        String brandName = cursor.getString(cursor.getColumnIndex("brand_name"));
        String productName = cursor.getString(cursor.getColumnIndex("name"));
        holder.txtProductName.setText((StringHelper.isNullOrEmpty(brandName) ? "" : (brandName + " ")) + productName);
        String productPrice = cursor.getString(cursor.getColumnIndex("price"));
        String productRetail = cursor.getString(cursor.getColumnIndex("retail"));
        // Commas are stripped before parsing, so "1,299.00" becomes "1299.00". The stripped string
        // is also the one shown. A value that still does not parse makes Double.parseDouble throw
        // out of binding.
        if (productPrice.contains(",")) productPrice = productPrice.replace(",", "");
        if (productRetail.contains(",")) productRetail = productRetail.replace(",", "");
        double dblProductPrice = Double.parseDouble(productPrice);
        double dblProductRetail = Double.parseDouble(productRetail);
        holder.txtProductPrice.setText(context.getString(R.string.products_price, JTApp.getCurrency().getSymbol(), productPrice));
        // The struck-through retail price is shown only when retail is strictly above the price.
        // Equal values, or a retail below the price, hide it.
        if (dblProductRetail - dblProductPrice > 0) {
            holder.txtProductRetail.setText(context.getString(R.string.products_retail, JTApp.getCurrency().getSymbol(), productRetail));
            holder.txtProductRetail.setPaintFlags(holder.txtProductRetail.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.txtProductRetail.setVisibility(View.VISIBLE);
        } else holder.txtProductRetail.setVisibility(View.GONE);
        // Any positive sold_out value shows the overlay.
        Boolean isSoldOut = cursor.getInt(cursor.getColumnIndex("sold_out")) > 0;
        holder.viewSoldOut.setVisibility(isSoldOut ? View.VISIBLE : View.GONE);
        
        // Start product detail activity when user clicks an image
        final Intent intent = getImageClickIntent(context, cursor, -1);
        // The position is captured now because the shared cursor will have moved on by the time
        // the click happens.
        final int pos = cursor.getPosition();
        holder.imageOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap reports the captured position and the product count. The label is read
                // from the cursor at click time, when the helper is absent.
                AnalyticsHelper.trackProductTapped(view.getContext(), getType(), getTrackingLabel(cursor), pos, cursor.getCount());
                ctx.startActivity(intent);
            }
        });
    }
    
    @Override
    public void bindViewImpl(View view, Context context, Cursor cursor) {
    }
    
    @Override
    protected String getImageUrlColumnName() {
        return "image";
    }
    
    @Override
    public Intent getImageClickIntent(Context ctx, Cursor cursor, int position) {
        // Product detail click
        Intent productDetailIntent = new Intent(ctx, ProductDetailActivity.class).putExtra("referrer_object_type", referrerObjectType).putExtra("product_id", productId).putExtra("category_id", categoryId).putExtra("sale_id", saleId);
       try {
        // Search query
        	productDetailIntent.putExtra("search_query", productSearchHelper.getExecutedSearchQuery());
    	   }
       catch (Exception e) {
    	   //The caller didn't provide a productSearchHelper
       }
        return productDetailIntent;
    }
    
    @Override
    public int getCount() {
        // Converts products into rows, rounding up: 7 products in 2 columns give ceil(3.5) = 4
        // rows.
        return (int) Math.ceil((float) super.getCount() / numColumns);
    }
    
    public int getImageHeight() {
        return imageHeight;
    }
    
    @Override
    public int getType() {
        return productSearchHelper != null ? 3 : -1;
    }
    
    @Override
    public String getTrackingLabel(Cursor cursor) {
        // When a search helper is present, every product is labelled with the executed query;
        // otherwise the label is the name column at the cursor's current position.
        return productSearchHelper != null ? productSearchHelper.getExecutedSearchQuery() : cursor.getString(cursor.getColumnIndex("name"));
    }
    
    private static final class ViewHolder extends BaseGridViewHolder {
        View item;
        TextView txtProductName;
        TextView txtProductPrice;
        TextView txtProductRetail;
        View viewSoldOut;
        
        private ViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            txtProductName = (TextView) view.findViewById(R.id.txtProductName);
            txtProductPrice = (TextView) view.findViewById(R.id.txtProductPrice);
            txtProductRetail = (TextView) view.findViewById(R.id.txtProductRetail);
            viewSoldOut = view.findViewById(R.id.viewSoldOut);
        }
    }
    
    private static final class RowViewHolder {
        ViewHolder[] itemHolders;
        
        private RowViewHolder(ViewHolder[] itemHolders) {
            this.itemHolders = itemHolders;
        }
    }
}
