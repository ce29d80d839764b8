/*
 * Serves the cart_items SQLite table as a content provider reached by two URI shapes, the whole
 * table or one row by numeric id. Each operation first matches the URI; for a single-row URI,
 * delete and update build an _id condition and AND the caller's where onto it, while query adds
 * that condition through a query builder. Work runs on the database from the inherited helper, and
 * every write notifies content observers, which the cursor from query listens to.
 */
package com.oblelio.android.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class CartItemsProvider extends AtomicBatchContentProvider {
    static final String TAG = CartItemsProvider.class.getSimpleName();
    
    public static final String AUTHORITY = "com.oblelio.provider.CartItemsProvider";
    
    public static final class CartItems {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CartItems.TABLE_NAME);
        
        public static final String TABLE_NAME = "cart_items";
    
        /**
         * Names must match the columns in DatabaseHelper's cart_items create statement; SORT_ORDER
         * is a stored column, not an ORDER BY clause.
         */
        public static final String ID = "_id";
        public static final String SORT_ORDER = "sort_order";
        
        public static final String SKU = "sku";
        public static final String CART_ID = "cart_id";
        public static final String PRODUCT_ID = "product_id";
        public static final String NAME = "name";
        public static final String EXPIRES = "expires";
        public static final String PRICE = "price";
        public static final String IMAGE = "image";
        
        public static final String BRAND_ID = "brand_id";
        public static final String BRAND_NAME = "brand_name";
        public static final String COLOR_ID = "color_id";
        public static final String COLOR_NAME = "color_name";
        public static final String SIZE_ID = "size_id";
        public static final String SIZE_NAME = "size_name";
        
        public static final String SALE_ID = "sale_id";
        
        public static final String QTY = "qty";
        public static final String IS_EXPIRED = "is_expired";
        public static final String IS_RETURNABLE = "is_returnable";

        public static final String CREATED_DATE = "created_date";
        
        public static final String EST_DELIVERY = "est_delivery";
        
        // projection
        public static final String[] PROJECTION_CART_LIST = {
        	ID, SKU, CART_ID, PRODUCT_ID,
        	NAME, PRICE, IMAGE, BRAND_NAME,
        	COLOR_NAME, SIZE_NAME, SALE_ID,
        	QTY, IS_EXPIRED, IS_RETURNABLE
        };
    }

    static final int ALL_CART_ITEMS = 1;
    static final int SINGLE_CART_ITEM = 2;

    // URI Matcher
    static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, CartItems.TABLE_NAME, ALL_CART_ITEMS);
        // The # wildcard takes only a numeric segment, so .../cart_items/42 gives SINGLE_CART_ITEM
        // while .../cart_items/abc matches neither code.
        URI_MATCHER.addURI(AUTHORITY, CartItems.TABLE_NAME + "/#", SINGLE_CART_ITEM);
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch (URI_MATCHER.match(uri)) {
            case ALL_CART_ITEMS:
                table = CartItems.TABLE_NAME;
                break;
            case SINGLE_CART_ITEM:
                table = CartItems.TABLE_NAME;
                // Segment 1 is the id: .../cart_items/42 with where "qty=0" becomes "_id=42 AND
                // (qty=0)", and an empty where leaves just "_id=42".
                String id = uri.getPathSegments().get(1);
                where = CartItems.ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
        }

        // A null where becomes "1", which still removes every row but makes SQLite report how many
        // were deleted.
        int count = db.delete(table, where == null ? "1" : where, whereArgs);
        // Observers hear about the URI as given, even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ALL_CART_ITEMS:
            case SINGLE_CART_ITEM:
                return "vnd.android.cursor.item/vnd.oblelio.provider.cartitems";
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        String nullColumnHack = null;
        Uri baseUri = null;
        switch (URI_MATCHER.match(uri)) {
            case ALL_CART_ITEMS:
            // Both shapes insert into the same table; any id segment in the URI is ignored, and
            // the row id comes from values or from SQLite.
            case SINGLE_CART_ITEM:
		        baseUri = CartItems.CONTENT_URI;
                table = CartItems.TABLE_NAME;
                break;
        }

        if (table != null) {
	        // CONFLICT_REPLACE means a row whose _id already exists is removed and replaced by
	        // these values instead of the insert failing.
	        long id = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
	        if (id > -1) {
	            // Built from CONTENT_URI, so inserting through .../cart_items/7 returns
	            // .../cart_items/12 when 12 is the new row id.
	            Uri insertedUri = ContentUris.withAppendedId(baseUri, id);
	            getContext().getContentResolver().notifyChange(insertedUri, null);
	            return insertedUri;
	        }
        }

        // Null covers both an unmatched URI and an insert that SQLite reported as -1.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
    		String sortOrder) {

    	SQLiteDatabase db;
        try {
            // Falls back to a read-only handle when opening for writing throws, so reads still
            // succeed.
            db = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = helper.getReadableDatabase();
        }

        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The table is fixed, so a URI that matches neither code reads the whole table like
        // ALL_CART_ITEMS.
        String table = CartItems.TABLE_NAME;

        switch (URI_MATCHER.match(uri)) {
            case SINGLE_CART_ITEM:
                String id = uri.getPathSegments().get(1);
                // The builder ANDs this with the caller's selection: selection "qty>1" on
                // .../cart_items/42 reads rows with _id=42 and qty>1.
                qb.appendWhere(CartItems.ID + "=" + id);
                break;
        }

        qb.setTables(table);

        Cursor c = qb.query(db, projection, selection, selectionArgs,
                groupBy, having, sortOrder);

        // Registers the cursor on the requested URI so notifyChange from the write methods reaches
        // it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch (URI_MATCHER.match(uri)) {
            case ALL_CART_ITEMS:
                table = CartItems.TABLE_NAME;
                break;
            case SINGLE_CART_ITEM:
                table = CartItems.TABLE_NAME;
                // Same where building as delete, but a null where reaches db.update unchanged,
                // which updates every row.
                String id = uri.getPathSegments().get(1);
                where = CartItems.ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
        }

        int count = db.update(table, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
