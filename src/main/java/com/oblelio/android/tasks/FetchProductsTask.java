package com.oblelio.android.tasks;

import android.content.ContentResolver;
import android.database.Cursor;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.FilterProductsRequestInterceptor;
import com.oblelio.android.api.ObleLioApi;
import com.oblelio.android.api.params.SearchProductsParams;
import com.oblelio.android.api.responses.BaseProductsResponse;
import com.oblelio.android.api.responses.CategoryResponse;
import com.oblelio.android.api.responses.ProductsResponse;
import com.oblelio.android.api.responses.SaleDetail;
import com.oblelio.android.api.responses.SearchProductsResponse;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.db.SalesProvider;
import com.oblelio.android.events.FetchMoreItemsCompletedEvent;
import com.oblelio.android.events.FetchProductsTaskReturnedNoResultsEvent;
import com.oblelio.android.events.NoDataFailureEvent;
import com.oblelio.android.events.ProductDetailsSavedEvent;
import com.oblelio.android.events.ProductsReceivedEvent;
import com.oblelio.android.events.SaleDetailsReceivedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.events.UpdateUITitleEvent;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fetches products of a sale, a category or a search, based on the referrer passed.
 * The referrer decides whether the data comes from the local cache or from the network.
 * <p/>
 * Fetched products are not written to the database here; that is left to {@link SaveProductsTask}.
 */
public class FetchProductsTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {
	/**
	 * Referrer 2 lists a category, 3 runs a search, 4 posts only the first product, and any other
	 * value lists a sale.
	 */
	public static final String TAG = FetchProductsTask.class.getSimpleName();
	private final int referrer;
	private final long saleId, categoryId;
	private final String searchQuery;
	private final int limit;
	private final int offset;
	private final FilterPreferencesPayload filters;
	private final boolean ignoreCache;
	private final boolean isFetchingMore;

	/**
	 * The limit must not be zero, since the offset is reduced modulo the limit.
	 */
	public FetchProductsTask(final int referrer, final long saleId, final long categoryId, final String searchQuery,
							 final int offset, final int limit, final FilterPreferencesPayload filters, final boolean ignoreCache) {
		this.referrer = referrer;
		this.saleId = saleId;
		this.categoryId = categoryId;
		this.searchQuery = searchQuery;

		// Round the offset down to a multiple of the page size
		this.offset = offset - (offset % limit);

		this.limit = limit;
		this.filters = filters;
		this.ignoreCache = ignoreCache;
		// This uses the raw offset, not the rounded one. With offset 5 and limit 20, this.offset
		// becomes 0, yet the task still counts as fetching more.
		this.isFetchingMore = offset > 0;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean showSpinner = false;

		// The cancel check guards only the network branch, so a cancelled task can still read sale
		// details from a fresh cache.
		if (!this.isCancelled() && (!haveCachedProducts() || isFetchingMore)) {
			/**
			 * No fresh products are cached, or more items are requested:
			 * fetch the products (and the sale details along with them) from the network.
			 */
			fetchProducts();
			// True leaves the spinner visible after onPostExecute, because the network callbacks
			// finish after this method returns.
			showSpinner = true;
		} else if (haveCachedProducts()) {
			/**
			 * Fresh products are cached: only the sale details need to be read from the cache.
			 */
			fetchSaleDetailsFromCache();
		}

		return showSpinner;
	}

	/**
	 * If the cache holds enough products whose timestamp has not
	 * crossed a threshold, the cached products can be used.
	 * <p/>
	 * Otherwise the cached data is missing or old. Return false, so the
	 * calling method knows to fetch data from the network.
	 * <p/>
	 * Search results (referrer 3) are never taken from the cache.
	 *
	 * @return boolean True, if we have fresh data.
	 */
	private boolean haveCachedProducts() {
		boolean haveCachedProducts;

		// Search results and forced refreshes skip the count query altogether.
		if (ignoreCache || referrer == 3) {
			haveCachedProducts = false;
		} else {
			// Matches rows written less than 15 minutes ago, by category id for referrer 2 and by
			// sale id for every other referrer.
			final String sqlQuery = "(datetime('now') < datetime(created_date, '+15 minute')) AND ("
					+ ((referrer == 2) ? "categories_id = " + categoryId : "sale_id = " + saleId) + ")";

			String[] projection = new String[]{"count(*) as count"};

			final ContentResolver contentResolver = JTApp.getInstance().getContentResolver();
			final Cursor cursor = contentResolver.query(ProductsProvider.Products.CONTENT_URI, projection, sqlQuery, null, null);

			try {
				cursor.moveToFirst();

				// More than 15 fresh products in the cache means no refresh is needed
				haveCachedProducts = cursor.getInt(0) > 15;
			} finally {
				cursor.close();
			}
		}

		return haveCachedProducts;
	}

	private void fetchProducts() {
		ObleLioApi oblelioApi = JTApp.getInstance().getObleLioApi();

		// Only category and sale listings use the interceptor client; search sends its filters
		// inside SearchProductsParams instead.
		if (referrer == 2) {
			if (filters.hasPreferences()) {
				// If we have filters to be applied to the data, then we use this interceptor'd API client
				oblelioApi = JTApp.getInstance().getObleLioApiForFilter(new FilterProductsRequestInterceptor(filters));
			}
			oblelioApi.listProductsInCategory(categoryId, offset, limit, new ApiCallback<CategoryResponse>() {
				@Override
				public void onSuccess(CategoryResponse apiResponse, Response response) {
					CategoryResponse.Category category = apiResponse.category;
					// The response may come without a category; that case is handled as an empty result

					if (category != null) {
						JTApp.setCurrency(apiResponse.currency);
						// The currency is only updated when a category is present; a response
						// without one is passed on as null.
						FetchProductsTask.this.handleSuccess(apiResponse.category);
					} else {
						FetchProductsTask.this.handleSuccess(null);
					}
				}

				@Override
				public void onFailure(CategoryResponse apiResponse, RetrofitError re) {
					handleFailure();
					showErrorCrouton(apiResponse, R.string.api_standard_error);
				}
			});
		} else if (referrer == 3) {
			final SearchProductsParams params = new SearchProductsParams(searchQuery, offset, limit, filters);
			oblelioApi.searchProducts(params, new ApiCallback<SearchProductsResponse>() {
				@Override
				public void onSuccess(SearchProductsResponse apiResponse, Response response) {
					JTApp.setCurrency(apiResponse.currency);
					FetchProductsTask.this.handleSuccess(apiResponse);
				}

				@Override
				public void onFailure(SearchProductsResponse apiResponse, RetrofitError re) {
					handleFailure();
					showErrorCrouton(apiResponse, R.string.api_standard_error);
				}
			});
		} else {
			if (filters.hasPreferences()) {
				// If we have filters to be applied to the data, then we use this interceptor'd API client
				oblelioApi = JTApp.getInstance().getObleLioApiForFilter(new FilterProductsRequestInterceptor(filters));
			}
			oblelioApi.listProductsInSale(saleId, offset, limit, new ApiCallback<ProductsResponse>() {
				@Override
				public void onSuccess(ProductsResponse apiResponse, Response response) {
					JTApp.setCurrency(apiResponse.currency);
					FetchProductsTask.this.handleSuccess(apiResponse);
					// Sale details are posted after handleSuccess, so the save task has already
					// been started by then.
					BusProvider.getInstance().post(new SaleDetailsReceivedEvent(apiResponse.saleDetail));
				}

				@Override
				public void onFailure(ProductsResponse apiResponse, RetrofitError re) {
					handleFailure();
					showErrorCrouton(apiResponse, R.string.api_standard_error);
				}
			});
		}
	}

	/**
	 * This overload posts ProductsReceivedEvent before the shared handling; the base overload
	 * alone does not.
	 */
	private void handleSuccess(final ProductsResponse response) {
		BusProvider.getInstance().post(new ProductsReceivedEvent(response));
		handleSuccess((BaseProductsResponse) response);
	}

	private void handleSuccess(final BaseProductsResponse response) {
		try {
			// The cast only works for a category. For any other or null response the exception is
			// swallowed and no title is posted.
			BusProvider.getInstance().post(new UpdateUITitleEvent(((CategoryResponse.Category) response).name, referrer != ProductsActivity.REFERRER_DO_NOT_SAVE_CACHE));
		} catch (Exception e) {
		}

		// Referrer 4 posts only the first product and never starts a save task.
		if (response != null && response.products != null && referrer == ProductsActivity.REFERRER_DO_NOT_SAVE_CACHE) {
			if (!response.products.isEmpty()) {
				BusProvider.getInstance().post(new ProductDetailsSavedEvent(response.products.get(0)));
			}
		} else {
			// Only a null response returns here; an empty list still posts the no-results event
			// and then goes on to SaveProductsTask.
			if ((response == null) || (response.products == null) || (response.products.size() == 0)) {
				BusProvider.MainPostingBus bus = BusProvider.getInstance();
				bus.post(new FetchProductsTaskReturnedNoResultsEvent());
				if (response == null) {
					return;
				}
			}

			final SaveProductsTask.Builder saveProductsTaskBuilder = new SaveProductsTask.Builder()
					.referrer(referrer)
					.totalNumItems(response.totalProducts)
					.offset(offset)
					.limit(limit)
					.truncateTables(true)
					.filters(filters)
					.isFetchingMore(isFetchingMore);

			// Search results are saved under the query; all other referrers are saved under both
			// the sale and category ids.
			if (referrer == 3) {
				saveProductsTaskBuilder.searchQuery(searchQuery);
			} else {
				saveProductsTaskBuilder.saleId(saleId)
						.categoryId(categoryId);
			}

			saveProductsTaskBuilder.build().execute(response);
		}
	}

	private void handleFailure() {
		BusProvider.getInstance().post(new NoDataFailureEvent());
		// A failed "fetch more" also has to close the load-more state, so a completion event is
		// posted as well.
		if (isFetchingMore) {
			BusProvider.getInstance().post(new FetchMoreItemsCompletedEvent(true, true));
		}
	}

	/**
	 * This runs only when fresh products are cached, so no network call supplies the sale details.
	 */
	private void fetchSaleDetailsFromCache() {
		final ContentResolver contentResolver = JTApp.getInstance().getContentResolver();
		final Cursor saleDetailsCursor = contentResolver.query(SalesProvider.Sales.CONTENT_URI,
				SalesProvider.Sales.PROJECTION_SALE_DETAILS, "_id = " + saleId, null, null);

		try {
			if (saleDetailsCursor != null && saleDetailsCursor.moveToFirst()) {
				final SaleDetail saleDetails = new SaleDetail();

				saleDetails.id = saleId;
				saleDetails.name = saleDetailsCursor.getString(saleDetailsCursor.getColumnIndex("name"));
				saleDetails.endDate = saleDetailsCursor.getString(saleDetailsCursor.getColumnIndex("end_date"));

				// Placeholder text shown instead of the cached end date
				saleDetails.endDate = "(Updating remaining sale time)";

				BusProvider.getInstance().post(new SaleDetailsReceivedEvent(saleDetails));
			}
		} finally {
			if (saleDetailsCursor != null) {
				saleDetailsCursor.close();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean showSpinner) {
		// The spinner is hidden here only when nothing was fetched from the network.
		if (!showSpinner) {
			BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
		}
	}
}
