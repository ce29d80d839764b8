/*
 * Caches one page of products from an API response into the local product, filter, image and
 * option tables, using one content provider batch, and then reports completion over the event bus.
 * Callers fill a PayloadModel through the Builder, which hands it to the private constructor and
 * drops its own reference. doInBackground unwraps the first response and calls saveProducts.
 * saveProducts queues optional table-clearing deletes, then a filter insert or update, then
 * per-product image, option and product inserts, and applies them all while holding the Products
 * SYNC_LOCK. onPostExecute gets the saved count and posts spinner, fetch-more and product-details
 * events, and the product field carries the single-result case from the background step to that
 * last post.
 */
package com.oblelio.android.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.BaseProductsResponse;
import com.oblelio.android.api.responses.Option;
import com.oblelio.android.api.responses.Product;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.events.FetchMoreItemsCompletedEvent;
import com.oblelio.android.events.ProductDetailsSavedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.payload.FilterPreferencesPayload;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.DateTimeHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Product list is cached in local sqlite and subsequently accessed via content provider.
 * Pass the parameters via a PayloadModel using the Builder. When the product list is saved, posts
 * events on the BusProvider to alert that products were saved.
 */
public class SaveProductsTask extends ThreadPoolAsyncTask<BaseProductsResponse, Void, Integer> {
    private static final String TAG = SaveProductsTask.class.getSimpleName();

    /**
     * Set once by the Builder; read both by saveProducts on the background thread and by
     * onPostExecute on the main thread.
     */
    private final PayloadModel payload;
    /**
     * Written in saveProducts and read in onPostExecute; stays null unless exactly one product
     * came back on a save that is neither paging nor truncating.
     */
    private Product product; // to be published if single item inserted (get item details)

    //created through the Builder, so private constructor
    private SaveProductsTask(PayloadModel payload) {
        this.payload = payload;
    }

    @Override
    protected Integer doInBackground(BaseProductsResponse... response) {
        Integer numProductsSaved = 0;

        if (!this.isCancelled()) {
            BaseProductsResponse baseProductsResponse = (response != null ? response[0] : null);
            numProductsSaved = saveProducts(baseProductsResponse);
        }

        return numProductsSaved;
    }

    /**
     * Returns the size of the response's product list, or 0 when there is no list or when applying
     * the batch throws.
     */
    private Integer saveProducts(final BaseProductsResponse baseProductsResponse) {
        List<Product> products = (baseProductsResponse != null ? baseProductsResponse.products : null);

        int numProductsSaved = 0;
        // Taken once per call so every row written by this batch shares the same created_date.
        String responseTimestamp = DateTimeHelper.getUtcTimestamp();

        // Returning before any operation is queued leaves every table untouched, even when
        // truncateTables is set.
        if (products == null) {
            //nothing to do
            return numProductsSaved;
        }

        // The four ContentValues are reused for every row and are cleared before each one is
        // filled.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final ContentValues productValues = new ContentValues();
        final ContentValues productFilterValues = new ContentValues();
        final ContentValues productImageValues = new ContentValues();
        final ContentValues productOptionsValues = new ContentValues();

        // Counted before null entries are skipped, so a list of [p1, null, p2] reports 3.
        numProductsSaved = products.size();
        int sortOrder = 0;

        // The deletes are queued first so they come before every insert in the same batch; paging
        // saves never clear, because they add to rows already stored. The filter table is cleared
        // only when a filters payload is present and has no preferences, which is the same case
        // where a fresh filter row is inserted below.
        if (!payload.isFetchingMore && payload.truncateTables) {
            //we are going to clear these tables
            ops.add(ContentProviderOperation.newDelete(ProductsProvider.Products.CONTENT_URI)
                    .withSelection(null, null)
                    .build());

            if (payload.filters != null && !payload.filters.hasPreferences()) {
                ops.add(ContentProviderOperation.newDelete(ProductsProvider.ProductsFilters.CONTENT_URI)
                        .withSelection(null, null)
                        .build());
            }

            ops.add(ContentProviderOperation.newDelete(ProductsProvider.ProductImages.CONTENT_URI)
                    .withSelection(null, null)
                    .build());

            ops.add(ContentProviderOperation.newDelete(ProductsProvider.ProductOptions.CONTENT_URI)
                    .withSelection(null, null)
                    .build());
        }

        // Only a fresh, non-truncating load can set the product for the details event; with any
        // count other than one it stays null.
        if (!payload.isFetchingMore && !payload.truncateTables) {
            //if only one was returned, return it to UI for display in details
            product = (products != null && products.size() == 1 ? products.get(0) : null);
        }

        //insert or update corresponding filter set for this query
        if (baseProductsResponse != null &&
            baseProductsResponse.filters != null) {

            // Without preferences, a new filter row is inserted, keyed by referrer type and id,
            // with the response filters serialized to JSON by Gson. With preferences, or with no
            // filters payload at all, an update with no selection is issued that sets only
            // results_count.
            if (payload.filters != null && !payload.filters.hasPreferences()) {
                productFilterValues.put("referrer_type", payload.referrer);

                long id; //category id for referrer types 2 and 3, otherwise sale id
                // With referrer 3 and categoryId 42 the row gets referrer_id 42; with referrer 1
                // it gets saleId, which is Long.MAX_VALUE if the Builder never set it.
                switch (payload.referrer) {
                    case 2:
                    case 3:
                        id = payload.categoryId;
                        break;

                    default:
                        id = payload.saleId;
                        break;
                }

                productFilterValues.put("referrer_id", id);
                productFilterValues.put("filters_json", new Gson().toJson(baseProductsResponse.filters));
                // Uses the total passed in the payload, not the number of products in this
                // response.
                productFilterValues.put("results_count", payload.totalNumItems);

                ops.add(ContentProviderOperation.newInsert(ProductsProvider.ProductsFilters.CONTENT_URI)
                        .withValues(productFilterValues)
                        .build());
            } else {
                //update current filterset with result count
                productFilterValues.put("results_count", payload.totalNumItems);

                ops.add(ContentProviderOperation.newUpdate(ProductsProvider.ProductsFilters.CONTENT_URI)
                        .withValues(productFilterValues)
                        .build());
            }
        }

        //Continue to insert product info
        for (Product p : products) {
            // Null entries are skipped here but were already counted in numProductsSaved, and they
            // do not advance sortOrder.
            if (p == null) {
                continue;
            }

            productValues.clear();
            productValues.put("_id", p.id);
            productValues.put("name", p.name);
            productValues.put("product_url", p.productUrl);
            productValues.put("price", p.price);
            productValues.put("retail", p.retail);
            // The first image is also stored on the product row; a product without images gets
            // null.
            productValues.put("image", (p.images != null && p.images.length > 0 ? p.images[0] : null));
            productValues.put("sold_out", p.isSoldOut);
            productValues.put("almost_sold_out", p.isAlmostSoldOut);
            productValues.put("desc", p.desc);
            productValues.put("features", p.features);
            productValues.put("weight", p.weight);
            productValues.put("position", p.position);

            // Referrer values 2 and 3 store the payload category id; every other referrer stores
            // 0.
            switch (payload.referrer) {
                case 2:
                case 3:
                    productValues.put("categories_id", payload.categoryId);
                    break;

                default:
                    productValues.put("categories_id", 0);
                    break;
            }
            // brand_id, department_id and options_id are always written as 0; only the brand name
            // comes from the response.
            productValues.put("brand_id", 0);
            productValues.put("brand_name", (p.brand != null ? p.brand.name : null));
            productValues.put("department_id", 0);

            productValues.put("options_id", 0);
            // A product without a sale object gets sale_id 0.
            productValues.put("sale_id", (p.saleId != null ? p.saleId.id : 0L));

            productValues.put("created_date", responseTimestamp);
            // Adding the offset keeps ordering continuous across pages: with offset 40, the first
            // non-null product here gets 40 and the next gets 41.
            productValues.put("sort_order", payload.offset + sortOrder);
            sortOrder++;

            //save associated images
            String[] images = p.images;
            // Each image gets its own row, with sort_order being its index within this product,
            // starting at 0.
            if (images != null && images.length > 0) {
                int i = 0;
                for (String image : images) {
                    productImageValues.clear();
                    productImageValues.put("image", image);
                    productImageValues.put("product_id", p.id);
                    productImageValues.put("created_date", responseTimestamp);
                    productImageValues.put("sort_order", i);
                    i++;

                    ops.add(ContentProviderOperation.newInsert(ProductsProvider.ProductImages.CONTENT_URI)
                            .withValues(productImageValues)
                            .build());
                }
            }

            //save associated options
            Option[] options = p.options;
            // One row per option; a missing color or size writes 0 for its id and rank and null
            // for its code, name and department. The product row itself is queued after its images
            // and options.
            if (options != null && options.length > 0) {
                for (Option option : options) {
                    productOptionsValues.clear();
                    productOptionsValues.put("_id", option.id);
                    productOptionsValues.put("sku", option.sku);
                    productOptionsValues.put("color_id", (option.color != null ? option.color.id : 0));
                    productOptionsValues.put("color_code", (option.color != null ? option.color.code : null));
                    productOptionsValues.put("color_name", (option.color != null ? option.color.name : null));
                    productOptionsValues.put("size_id", (option.size != null ? option.size.id : 0));
                    productOptionsValues.put("size_code", (option.size != null ? option.size.code : null));
                    productOptionsValues.put("size_name", (option.size != null ? option.size.name : null));
                    productOptionsValues.put("size_rank", (option.size != null ? option.size.rank : 0));
                    productOptionsValues.put("size_department", (option.size != null ? option.size.department : null));
                    productOptionsValues.put("sellable", option.isSellable);
                    productOptionsValues.put("in_stock_sellable", option.isInStockSellable);
                    productOptionsValues.put("sold_out", option.isSoldOut);
                    productOptionsValues.put("product_id", p.id);
                    productOptionsValues.put("created_date", responseTimestamp);

                    ops.add(ContentProviderOperation.newInsert(ProductsProvider.ProductOptions.CONTENT_URI)
                            .withValues(productOptionsValues)
                            .build());
                }
            }

            //insert this product
            ops.add(ContentProviderOperation.newInsert(ProductsProvider.Products.CONTENT_URI)
                    .withValues(productValues)
                    .build());
        } //end Product loop

        // Holding SYNC_LOCK while applying serializes this batch with any other code that
        // synchronizes on the same lock. Any exception sets the count to 0 and is logged, and the
        // task still completes and posts its events.
        try {
            synchronized (ProductsProvider.Products.SYNC_LOCK) {
                JTApp.getInstance().getContentResolver().applyBatch("com.oblelio.provider.ProductsProvider", ops);
            }
        } catch (RemoteException e) {
            numProductsSaved = 0;
            Log.e(TAG, "Error saving products", e);
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            numProductsSaved = 0;
            Log.e(TAG, "Error saving products", e);
            e.printStackTrace();
        } catch (Exception e) {
            numProductsSaved = 0;
            Log.e(TAG, "Error saving products", e);
            e.printStackTrace();
        }

        return numProductsSaved;
    }

    @Override
    protected void onPostExecute(Integer numProductsSaved) {
        BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));

        if (payload.isFetchingMore) {
            // With offset 40, limit 20 and 75 items in total, 60 < 75 gives true; at offset 60, 80
            // < 75 gives false.
            boolean hasMoreItems = payload.offset + payload.limit < payload.totalNumItems;
            // A page that saved nothing, whether it was empty or its batch failed, asks the UI to
            // show a snackbar.
            boolean showSnackbar = numProductsSaved == 0;
            BusProvider.getInstance().post(new FetchMoreItemsCompletedEvent(hasMoreItems, showSnackbar));
        }

        //product is only set when a single product was returned
        BusProvider.getInstance().post(new ProductDetailsSavedEvent(product));
    }

    /**
     * Only the Builder writes these private fields; the enclosing task reads them directly, which
     * nested classes allow.
     */
    public static class PayloadModel {
        private int referrer;
        private long saleId;
        private long categoryId;

        private String searchQuery;

        /**
         * offset is the index of this page's first item, limit is the page size, and totalNumItems
         * is the full result count; together they decide whether more pages remain.
         */
        private long totalNumItems;
        private int offset;
        private int limit;

        /**
         * isFetchingMore marks a paging save, which never clears tables; truncateTables clears
         * them on a fresh load.
         */
        private boolean isFetchingMore;
        private boolean truncateTables;

        private FilterPreferencesPayload filters;

        //ids default to Long.MAX_VALUE when not set
        public PayloadModel() {
            saleId = Long.MAX_VALUE;
            categoryId = Long.MAX_VALUE;
        }
    }

    /**
     * Collects the payload fields through chained setters and hands them to one task.
     */
    public static class Builder {
        private PayloadModel payload;

        public Builder() {
            payload = new PayloadModel();
        }

        public Builder referrer(int referrer) {
            payload.referrer = referrer;
            return this;
        }
        public Builder saleId(long saleId) {
            payload.saleId = saleId;
            return this;
        }
        public Builder categoryId(long categoryId) {
            payload.categoryId = categoryId;
            return this;
        }
        public Builder searchQuery(String query) {
            payload.searchQuery = query;
            return this;
        }
        public Builder totalNumItems(long totalNumItems) {
            payload.totalNumItems = totalNumItems;
            return this;
        }
        public Builder offset(int offset) {
            payload.offset = offset;
            return this;
        }
        public Builder limit(int limit) {
            payload.limit = limit;
            return this;
        }
        public Builder isFetchingMore(boolean isFetchingMore) {
            payload.isFetchingMore = isFetchingMore;
            return this;
        }
        public Builder truncateTables(boolean truncate) {
            payload.truncateTables = truncate;
            return this;
        }
        public Builder filters(FilterPreferencesPayload filters) {
            payload.filters = filters;
            return this;
        }
        /**
         * Each Builder yields one task: after build, the payload is null, so any setter called
         * later throws NullPointerException.
         */
        public SaveProductsTask build() {
            SaveProductsTask saveProductsTask = new SaveProductsTask(payload);

            //destroy the payload so we don't accidentally use again
            payload = null;

            return saveProductsTask;
        }
    }
}
