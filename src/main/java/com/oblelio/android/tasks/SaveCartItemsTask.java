/*
 * Replaces the locally stored cart items with those of a cart received from the API, in one batch
 * sent to the cart items provider on a background thread. The batch first deletes every stored row
 * and then inserts one row per item, each stamped with one shared UTC timestamp and numbered in
 * order. When the task finishes, it posts events that hide the progress spinner and end pull to
 * refresh, whether or not anything was saved.
 */
package com.oblelio.android.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;
import com.oblelio.android.db.CartItemsProvider;
import com.oblelio.android.events.PullToRefreshCompletedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.util.ArrayList;

public class SaveCartItemsTask extends ThreadPoolAsyncTask<Cart, Void, Void> {

	private static final String TAG = SaveCartItemsTask.class.getSimpleName();

	@Override
	protected Void doInBackground(Cart... params) {
		if (!this.isCancelled()) {
			// Only the first cart passed to execute is used, so the task must be given at least
			// one.
			saveCartItems(params[0]);
		}

		return null;
	}

	/**
	 * Replaces the cart items stored in the SQLite database with the items of the received cart.
	 *
	 * @param cart Response object containing the cart info., with the cart itself, cart items etc.
	 */
	private void saveCartItems(final Cart cart) {
		// A null cart leaves the stored items untouched
		if(!CartHelper.isCartNull(cart)) {
			// Counts from 0 in array order, so three items get sort_order 0, 1 and 2.
			int i = 0;

			final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Taken once, so every row of this save gets the same created_date.
			final String responseTimestamp = DateTimeHelper.getUtcTimestamp();

			// The delete with no selection comes first in the batch, so the inserts replace the
			// stored cart instead of adding to it. An empty or missing items array therefore still
			// clears the table.
			ops.add(ContentProviderOperation.newDelete(CartItemsProvider.CartItems.CONTENT_URI)
					.withSelection(null, null)
					.build());

			/* Insert each fetched item now... */
			if (cart.items != null && cart.items.length > 0) {
				final ContentValues values = new ContentValues();

				for (final CartItem item : cart.items) {
					values.clear();

					values.put("_id", item.id);

					// Product specifics
					values.put("sku", item.sku);
					values.put("cart_id", item.cartId);
					values.put("product_id", item.productId);
					values.put("name", item.name);
					values.put("expires", item.expires);
					values.put("price", item.price);
					values.put("image", item.image);

					// Brand
					values.put("brand_id", (item.brand != null) ? item.brand.id : 0);
					// A missing brand, color or size is stored as id 0 with a null name, whereas a
					// missing sale leaves sale_id null rather than 0.
					values.put("brand_name", (item.brand != null) ? item.brand.name : null);

					// Color
					values.put("color_id", (item.color) != null ? item.color.id : 0);
					values.put("color_name", (item.color) != null ? item.color.name : null);

					// Size
					values.put("size_id", (item.size) != null ? item.size.id : 0);
					values.put("size_name", (item.size) != null ? item.size.name : null);

					// Sale
					values.put("sale_id", (item.sale) != null ? Long.valueOf(item.sale.id) : null);

					values.put("qty", item.qty);

					// The rest of the stuff here
					values.put("is_expired", item.isExpired);
					values.put("is_returnable", item.isReturnable);
					values.put("est_delivery", item.estDelivery);

					values.put("created_date", responseTimestamp);

					// Use the sort order to maintain the cart items list's sort order
					values.put("sort_order", i++);

					ops.add(ContentProviderOperation.newInsert(CartItemsProvider.CartItems.CONTENT_URI)
							.withValues(values)
							.build());
				}
			}

			try {
				// Errors from the batch are only logged; the task still finishes and posts its
				// completion events.
				JTApp.getInstance().getContentResolver().applyBatch("com.oblelio.provider.CartItemsProvider", ops);
			} catch (RemoteException e) {
				Log.e(TAG, "Error saving cart items", e);
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error saving cart items", e);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
		BusProvider.getInstance().post(new PullToRefreshCompletedEvent());
	}
}
