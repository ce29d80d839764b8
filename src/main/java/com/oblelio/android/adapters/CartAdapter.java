/*
 * Binds cart rows from a database cursor into views. Each row shows the product image and name, a
 * quantity, size and color line, the price and returnability, an expired notice with a re-add
 * button, and a remove button. bindView reads each column by name and stores a product-detail
 * intent on the row. It also rebinds the button listeners with the row's values. Re-adding is
 * handed off as a bus event. Removal calls the secure API directly and reports progress and the
 * result through bus events for an overlay, a crouton and the updated cart.
 */
package com.oblelio.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.RemoveFromCartParams;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.events.CartNeedsReAddEvent;
import com.oblelio.android.events.CartUpdatedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.model.ArtemisImage;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.PicassoHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.TriggerMailHelper;

import java.lang.ref.WeakReference;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CartAdapter extends CursorAdapter {

    private final int layoutResId;
    /**
     * Held weakly; newView inflates every row through it.
     */
    private final WeakReference<LayoutInflater> inflaterRef;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Not final because getPlaceholderImage replaces it after the drawable is collected.
     */
    private WeakReference<Drawable> placeholderImageRef;
    private final ArtemisImage.Factory artemisImageFactory;

    public CartAdapter(Context context, Cursor cursor, int layoutResId) {
        super(context, cursor, 0);

        this.layoutResId = layoutResId;
        inflaterRef = new WeakReference<>(LayoutInflater.from(context));
        // The image size comes from dimension resources, not from the screen width. The same size
        // feeds the factory, the placeholder and the resize call.
        imageWidth = (int) context.getResources().getDimension(R.dimen.cart_image_width);
        imageHeight = (int) context.getResources().getDimension(R.dimen.cart_image_height);
        placeholderImageRef = new WeakReference<>(PicassoHelper.getPlaceholderImage(imageWidth, imageHeight));
        artemisImageFactory = new ArtemisImage.Factory(ArtemisImage.Placement.Cart, imageWidth, imageHeight);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflaterRef.get().inflate(layoutResId, null);
        ViewHolder holder = new ViewHolder(view);
        // The holder and the detail intent share the view under separate keyed tags, so neither
        // overwrites the other.
        view.setTag(R.id.cartadapter_viewholder, holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.cartadapter_viewholder);

        String imageUrl = cursor.getString(cursor.getColumnIndex("image"));

        // A null image column skips the load request entirely.
        if (imageUrl != null) {
            PicassoHelper
                    .with(context)
                    .load(artemisImageFactory.makeImage(imageUrl).getUrl())
                    .placeholder(getPlaceholderImage(context))
                    .resize(imageWidth, imageHeight)
                    .into(holder.image);
        }

        String brandName = cursor.getString(cursor.getColumnIndex("brand_name"));
        String productName = cursor.getString(cursor.getColumnIndex("name"));
        // Brand and product name are joined with one space and then upper-cased for display.
        String fullName = new StringBuilder().append(brandName).append(" ").append(productName).toString();
        holder.txtName.setText(StringHelper.toUpperCaseSafe(fullName));

        final int qty = cursor.getInt(cursor.getColumnIndex("qty"));
        String sizeName = cursor.getString(cursor.getColumnIndex("size_name"));
        String colorName = cursor.getString(cursor.getColumnIndex("color_name"));
        // cart_info is formatted with quantity, size and color in that order, so the string
        // resource must take its arguments in that order.
        String info = context.getString(R.string.cart_info, qty, sizeName, colorName);

        final String divider = " | ";
        // The divider text is passed separately so the helper can style each " | " in light grey
        // within the info line.
        StringHelper.setTextWithLightGreyDividers(holder.txtInfo, info, divider, context);

        String price = cursor.getString(cursor.getColumnIndex("price"));
        // The price line needs the currency symbol, so it is left blank until a currency is loaded.
        if (JTApp.getCurrency() != null) {
            String displayPrice = context.getString(R.string.price, JTApp.getCurrency().getSymbol(), price);
            holder.txtPrice.setText(displayPrice);
        } else {
            holder.txtPrice.setText(null);
        }

        // Stored as an integer flag, and any value above zero counts as returnable.
        boolean returnable = cursor.getInt(cursor.getColumnIndex("is_returnable")) > 0;
        String returnableMsg = context.getString(returnable ? R.string.cart_returnable : R.string.cart_not_returnable);
        holder.txtReturnable.setText(returnableMsg);

        final long productId = cursor.getLong(cursor.getColumnIndex("product_id"));
        final long saleId = cursor.getLong(cursor.getColumnIndex("sale_id"));
        Intent launchProductDetail = new Intent(context, ProductDetailActivity.class)
                .putExtra("product_id", productId)
                .putExtra("sale_id", saleId);

        // The intent is stored on the row rather than started here, so a row click handler can
        // read it back under this key.
        view.setTag(R.id.cartadapter_intent_product_detail, launchProductDetail);

        boolean expired = cursor.getInt(cursor.getColumnIndex("is_expired")) > 0;
        final String sku = cursor.getString(cursor.getColumnIndex("sku"));
        // Shown or hidden on every bind, since recycled rows carry the previous row's state.
        holder.viewExpired.setVisibility(expired ? View.VISIBLE : View.GONE);
        // Listeners are replaced on each bind so the captured sale id, sku and quantity belong to
        // the row now shown.
        holder.btnReAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter only posts the event; the subscriber to CartNeedsReAddEvent does the
                // re-add.
                BusProvider.getInstance().post(new CartNeedsReAddEvent(saleId, sku, qty));
            }
        });

        // The cart row id names the entry to delete, while the product id is kept for tracking.
        final long cartId = cursor.getLong(cursor.getColumnIndex("cart_id"));
        holder.btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFromCart(cartId, productId);
            }
        });
    }

    /**
     * Wraps the request in RequestHelper.doUserRequest. Inside, a progress overlay event is posted
     * first, then the API call is made. Its callback posts either an info crouton plus a
     * CartUpdatedEvent carrying the new cart, or an error crouton.
     */
    private void removeFromCart(final long cartId, final long productId) {

        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.cart_removing_item));

                ObleLioSecureApi api = JTApp.getInstance().getObleLioSecureApi();

                RemoveFromCartParams params = new RemoveFromCartParams(cartId);
                api.removeFromCart(params, new ApiCallback<CartResponse>() {

                    @Override
                    public void onSuccess(CartResponse apiResponse, Response response) {
                        BusProvider.getInstance().post(new ShowCroutonEvent(R.string.cart_item_removed, CroutonHelper.STYLE_INFO));
                        // Subscribers receive the server's cart from the response rather than
                        // editing the cursor locally.
                        BusProvider.getInstance().post(new CartUpdatedEvent(apiResponse.cart));
                        // Analytics tracking runs only after the server reports success.
                        AnalyticsHelper.trackRemoveFromCart(JTApp.getInstance().getApplicationContext(), productId);
                    }

                    @Override
                    public void onFailure(CartResponse apiResponse, RetrofitError re) {
                        // The failure path only shows an error crouton; no CartUpdatedEvent is
                        // posted.
                        showErrorCrouton(apiResponse);
                    }
                });
            }
        });

        // This call sits outside the runnable and the callback, so this tracking runs whether or
        // not the removal succeeds.
        TriggerMailHelper.trackRemoveFromCart(productId);
    }

    /**
     * Rebuilds and re-caches the placeholder at the cart image size when it is missing or has been
     * collected.
     */
    protected Drawable getPlaceholderImage(Context context) {
        if (placeholderImageRef == null || placeholderImageRef.get() == null) {
            Drawable image = PicassoHelper.getPlaceholderImage(imageWidth, imageHeight);

            placeholderImageRef = new WeakReference<>(image);
        }

        return placeholderImageRef.get();
    }

    /**
     * Resolves each child view once per inflated row. overlay is looked up but never used by
     * bindView.
     */
    protected static class ViewHolder {
        public ImageView image;
        public View overlay;
        public TextView txtName;
        public TextView txtInfo;
        public TextView txtPrice;
        public TextView txtReturnable;
        public View viewExpired;
        public Button btnReAdd;
        public ImageView btnRemove;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.image);
            overlay = view.findViewById(R.id.overlay);
            txtName = (TextView) view.findViewById(R.id.txtName);
            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            txtPrice = (TextView) view.findViewById(R.id.txtPrice);
            txtReturnable = (TextView) view.findViewById(R.id.txtReturnable);
            viewExpired = view.findViewById(R.id.viewExpired);
            btnReAdd = (Button) view.findViewById(R.id.btnReAdd);
            btnRemove = (ImageView) view.findViewById(R.id.btnRemove);
        }
    }
}
