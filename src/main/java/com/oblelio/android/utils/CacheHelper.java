/*
 * Clears locally cached provider data in three passes: a row delete on each listed cache URI, a
 * batched delete for each provider authority, then a SQL delete on every table that DatabaseHelper
 * names. Excluded URIs are skipped in the first two passes, while the SQL pass ignores the
 * exclusion list. Failures are swallowed or printed, so one failing cache does not stop the
 * others. The overloads supply an empty list, a single URI or a fixed exclusion list.
 */
package com.oblelio.android.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;

import com.oblelio.android.JTApp;
import com.oblelio.android.db.CartItemsProvider;
import com.oblelio.android.db.CategoriesProvider;
import com.oblelio.android.db.DatabaseHelper;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.db.SalesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CacheHelper {

    public static final String TAG = CacheHelper.class.getSimpleName();

    /**
     * URIs emptied row by row in the first pass. A URI is skipped when the exclusion list holds an
     * equal one.
     */
    private static final List<Uri> cachesToClear = Arrays.asList(
            CartItemsProvider.CartItems.CONTENT_URI,
            CategoriesProvider.Categories.CONTENT_URI,
            ProductsProvider.Products.CONTENT_URI,
            ProductsProvider.ProductsFilters.CONTENT_URI,
            ProductsProvider.ProductImages.CONTENT_URI,
            ProductsProvider.ProductOptions.CONTENT_URI,
            SalesProvider.Sales.CONTENT_URI);

    private static final String[] providerAuthorities = {
            "com.oblelio.provider.CartItemsProvider",
            "com.oblelio.provider.CategoriesProvider",
            "com.oblelio.provider.ProductsProvider",
            "com.oblelio.provider.SalesProvider",
    };

    public static final void invalidateAllCaches(List<Uri> excludedCaches) {
        HashMap<String, Uri> deletePairs = new HashMap<String, Uri>();
        deletePairs.put("com.oblelio.provider.SalesProvider", SalesProvider.Sales.CONTENT_URI);
        deletePairs.put("com.oblelio.provider.ProductsProvider", ProductsProvider.Products.CONTENT_URI);
        deletePairs.put("com.oblelio.provider.ProductsProvider", ProductsProvider.ProductsFilters.CONTENT_URI);
        deletePairs.put("com.oblelio.provider.ProductsProvider", ProductsProvider.ProductImages.CONTENT_URI);
        deletePairs.put("com.oblelio.provider.ProductsProvider", ProductsProvider.ProductOptions.CONTENT_URI);
        deletePairs.put("com.oblelio.provider.CategoriesProvider", CategoriesProvider.Categories.CONTENT_URI);
        deletePairs.put("com.oblelio.provider.CartItemsProvider", CartItemsProvider.CartItems.CONTENT_URI);


        Object SYNC_LOCK = new Object();

        for(Uri uri : cachesToClear) {
            if(!excludedCaches.contains(uri)) {
                try {
                    ContentResolver resolver = JTApp.getInstance().getContentResolver();
                    // The selection _id > -1 matches every row with a non-negative id, so the
                    // table is emptied through its provider.
                    resolver.delete(uri, "_id > -1", null);
                } catch (Exception e) { }
            }
        }

        Iterator<Map.Entry<String, Uri>> it = deletePairs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Uri> pairs = it.next();
            // A new list is built for each entry, so each authority's batch holds at most one
            // delete. An excluded URI leaves the batch empty, and the empty batch is still
            // applied.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            if(!excludedCaches.contains(pairs.getValue())) {
                ops.add(ContentProviderOperation.newDelete(pairs.getValue())
                        .withSelection(null, null)
                        .build());
            }
            try  {
                synchronized (SYNC_LOCK) {
                    JTApp.getInstance().getContentResolver().applyBatch(pairs.getKey(), ops);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // This pass does not consult excludedCaches, so it runs even when every URI is excluded.
        for (String table : DatabaseHelper.tableNames) {
            try {
                DatabaseHelper databaseHelper = new DatabaseHelper(JTApp.getInstance().getApplicationContext(), "oblelio.db", null, 8);
                databaseHelper.getDb().execSQL("DELETE * FROM " + table);
            } catch (Exception e){}
        }
    }

    /**
     * An empty exclusion list means every cache is cleared.
     */
    public static final void invalidateAllCaches() {
        List<Uri> exclude = new ArrayList<Uri>();
        invalidateAllCaches(exclude);
    }

    public static final void invalidateAllCaches(Uri excludedCache) {
        invalidateAllCaches(Arrays.asList(excludedCache));
    }

    // clears only the product and product filter caches
    public static final void invalidateProductAndFilterCaches() {
        // The five URIs excluded here leave Products and ProductsFilters as the only entries of
        // cachesToClear still deleted in the first pass.
        invalidateAllCaches(Arrays.asList(
                SalesProvider.Sales.CONTENT_URI,
                ProductsProvider.ProductImages.CONTENT_URI,
                ProductsProvider.ProductOptions.CONTENT_URI,
                CategoriesProvider.Categories.CONTENT_URI,
                CartItemsProvider.CartItems.CONTENT_URI));
    }
}
