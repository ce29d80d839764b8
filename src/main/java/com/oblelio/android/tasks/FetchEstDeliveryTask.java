/*
 * Requests product details for one sale and product, and posts only the estimated delivery as
 * EstimatedDeliveryReceivedEvent. Failures and responses without a product post nothing.
 */
package com.oblelio.android.tasks;

import com.oblelio.android.JTApp;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.responses.Product;
import com.oblelio.android.api.responses.ProductDetailsResponse;
import com.oblelio.android.events.EstimatedDeliveryReceivedEvent;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FetchEstDeliveryTask extends ThreadPoolAsyncTask<Long, Void, Void> {

	@Override
	protected Void doInBackground(Long... params) {
		// Expects exactly two params, the sale id then the product id; any other count does
		// nothing.
		if (!isCancelled() && params != null && params.length == 2) {
			fetchEstDelivery(params[0], params[1]);
		}
		return null;
	}

	private void fetchEstDelivery(Long saleId, Long productId) {
		// Null boxed ids stop here, before the API call.
		if (saleId == null || productId == null) {
			return;
		}
		ObleLioApi api = JTApp.getInstance().getObleLioApi();
		// The result comes through this callback, not through doInBackground's return value.
		api.fetchProductDetails(saleId, productId, new ApiCallback<ProductDetailsResponse>() {

			@Override
			public void onSuccess(ProductDetailsResponse apiResponse, Response response) {
				Product product = apiResponse.product;
				if (product != null) {
					BusProvider.getInstance().post(new EstimatedDeliveryReceivedEvent(product.estDelivery));
				}
			}

			@Override
			public void onFailure(ProductDetailsResponse apiResponse, RetrofitError re) {
				// Do nothing on failure
			}
		});
	}
}
