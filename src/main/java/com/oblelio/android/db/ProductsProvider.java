/*
 * Exposes the products table and its filters, options and images tables as content URIs under one
 * authority, and URI_MATCHER maps each URI to a table. Delete, insert, query and update each first
 * match the URI and pick a table. On the numeric product path they also add an _id condition. They
 * then run the SQLite call on the database from the inherited helper. Writes notify the content
 * resolver, and query cursors are registered on their URI so they reload after those
 * notifications. Only query has a branch for the colors path, and it runs its own joined SQL
 * there.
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
import android.provider.BaseColumns;
import android.text.TextUtils;

public class ProductsProvider extends AtomicBatchContentProvider {

    static final String TAG = ProductsProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.oblelio.provider.ProductsProvider";
    /**
     * Names and URIs of the products table; ID reuses the platform _id column name, so the "_id="
     * conditions built for SINGLE_PRODUCT address this column.
     */
    public static final class Products{
        public static final String TABLE_NAME = "products";
        public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + TABLE_NAME );
        public static final String ID = BaseColumns._ID;
        public static final String BRAND_ID = "brand_id";
        public static final String BRAND_NAME = "brand_name";
        public static final String CREATED_DATE = "created_date";
        public static final String NAME = "name";
        public static final String IMAGE = "image";
        public static final String OPTIONS_ID = "options_id";
        public static final String SORT_ORDER = "sort_order";
        public static final String POSITION = "position";
        public static final String SOLD_OUT = "sold_out";
        public static final String ALMOST_SOLD_OUT = "almost_sold_out";
        public static final String SALE_ID = "sale_id";
        public static final String PRODUCT_URL = "product_url";
        public static final String WEIGHT = "weight";
        public static final String CATEGORIES_ID = "categories_id";
        public static final String DEPARTMENT_ID = "department_id";
        public static final String DESC = "desc";
        public static final String FEATURES = "features";
        public static final String RETAIL = "retail";
        public static final String PRICE = "price";
        /**
         * Grid columns; the detail set below is the same list plus DESC and FEATURES.
         */
        public static final String[] PROJECTION_PRODUCTS_GRID = { ID, NAME, PRICE, RETAIL, IMAGE, SOLD_OUT, BRAND_NAME, SALE_ID };
        public static final String[] PROJECTION_PRODUCT_DETAIL = { ID, NAME, PRICE, RETAIL, IMAGE, SOLD_OUT, BRAND_NAME, SALE_ID, DESC, FEATURES };
        public static final Object SYNC_LOCK = new Object();
    }

    public static final class ProductsFilters{
        public static final String TABLE_NAME = "products_filters";
        public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + Products.TABLE_NAME + "/filters" );
        public static final String ID = BaseColumns._ID;
        public static final String RESULTS_COUNT = "results_count";
        public static final String REFERRER_TYPE = "referrer_type";
        public static final String REFERRER_ID = "referrer_id";
        public static final String FILTERS_JSON = "filters_json";
    }

    public static final class ProductOptions{
        public static final String TABLE_NAME = "product_options";
        public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + Products.TABLE_NAME + "/options" );
        /**
         * Only query handles this path, where it returns the color names of products that share a
         * brand and a name.
         */
        public static final Uri COLORS_CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + Products.TABLE_NAME + "/options/colors" );
        public static final String ID = BaseColumns._ID;
        public static final String CREATED_DATE = "created_date";
        public static final String SKU = "sku";
        public static final String PRODUCT_ID = "product_id";
        public static final String SIZE_ID = "size_id";
        public static final String SIZE_CODE = "size_code";
        public static final String SIZE_NAME = "size_name";
        public static final String SIZE_DEPARTMENT = "size_department";
        public static final String SIZE_RANK = "size_rank";
        public static final String COLOR_ID = "color_id";
        public static final String COLOR_CODE = "color_code";
        public static final String COLOR_NAME = "color_name";
        public static final String SELLABLE = "sellable";
        public static final String IN_STOCK_SELLABLE = "in_stock_sellable";
        public static final String SOLD_OUT = "sold_out";
        public static final String[] PROJECTION_PRODUCT_OPTIONS = { ID, SKU, COLOR_ID, COLOR_NAME, SIZE_ID, SIZE_NAME, SIZE_RANK, SELLABLE, IN_STOCK_SELLABLE, SOLD_OUT };
        public static final String[] PROJECTION_PRODUCT_SIZES = { SIZE_CODE, SIZE_ID, SKU };
        public static final String[] PROJECTION_PRODUCT_COLORS = { COLOR_NAME, COLOR_ID };
    }

    public static final class ProductImages{
        public static final String TABLE_NAME = "product_images";
        public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + Products.TABLE_NAME + "/images" );
        public static final String ID = BaseColumns._ID;
        public static final String CREATED_DATE = "created_date";
        public static final String PRODUCT_ID="product_id";
        public static final String IMAGE = "image";
        public static final String SORT_ORDER = "sort_order";
        public static final String[] PROJECTION_PRODUCT_IMAGES = { IMAGE };
    }

    /**
     * Codes returned by URI_MATCHER.match; a URI that matches no entry yields UriMatcher.NO_MATCH,
     * which none of the switch cases below handle.
     */
    static final int ALL_PRODUCTS = 1;
    static final int SINGLE_PRODUCT = 2;
    static final int ALL_IMAGES = 3;
    static final int ALL_OPTIONS = 4;
    static final int COLORS_FOR_PRODUCT = 5;
    static final int FILTERS_FOR_PRODUCTS = 6;

    static final UriMatcher URI_MATCHER = new UriMatcher( UriMatcher.NO_MATCH );
    static {
        URI_MATCHER.addURI( AUTHORITY, Products.TABLE_NAME, ALL_PRODUCTS );
        // "#" matches only a segment of digits, so "products/42" maps here while
        // "products/filters" and the other literal paths reach their own entries; the id later
        // concatenated into SQL is therefore numeric.
        URI_MATCHER.addURI( AUTHORITY, Products.TABLE_NAME + "/#", SINGLE_PRODUCT );
        URI_MATCHER.addURI( AUTHORITY, Products.TABLE_NAME + "/filters", FILTERS_FOR_PRODUCTS );
        URI_MATCHER.addURI( AUTHORITY, Products.TABLE_NAME + "/images", ALL_IMAGES );
        URI_MATCHER.addURI( AUTHORITY, Products.TABLE_NAME + "/options", ALL_OPTIONS );
        URI_MATCHER.addURI( AUTHORITY, Products.TABLE_NAME + "/options/colors", COLORS_FOR_PRODUCT );
    }

    /**
     * Deletes rows of the matched table and returns how many were removed, then notifies observers
     * of the request URI.
     */
    @Override
    public int delete( final Uri uri, String selection, final String[] selectionArgs ) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_PRODUCTS:
                table = Products.TABLE_NAME;
                break;
            case SINGLE_PRODUCT:
                table = Products.TABLE_NAME;
                String rowId = uri.getPathSegments().get( 1 );
                // For "products/42" the path segments are ["products", "42"], so index 1 is the
                // id; the caller's selection is wrapped in parentheses so an OR inside it cannot
                // widen the match, giving "_id=42 AND (a OR b)".
                selection = BaseColumns._ID + "=" + rowId + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ")" : "" );
                break;
            case FILTERS_FOR_PRODUCTS:
                table = ProductsFilters.TABLE_NAME;
                break;
            case ALL_IMAGES:
                table = ProductImages.TABLE_NAME;
                break;
            case ALL_OPTIONS:
                table = ProductOptions.TABLE_NAME;
                break;
        }
        // A null selection becomes "1", which removes every row while still letting SQLite report
        // how many rows went.
        final int count = db.delete( table, selection == null ? "1" : selection, selectionArgs );
        // The notification is sent even when count is 0.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    /**
     * Maps each matched code to a MIME type string; the colors path and any unmatched URI throw
     * IllegalArgumentException.
     */
    @Override
    public String getType( final Uri uri ) {
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_PRODUCTS:
                return "vnd.android.cursor.item/vnd.oblelio.provider.products";
            case SINGLE_PRODUCT:
                return "vnd.android.cursor.item/vnd.oblelio.provider.products";
            case FILTERS_FOR_PRODUCTS:
                return "vnd.android.cursor.item/vnd.oblelio.provider.products.filters";
            case ALL_IMAGES:
                return "vnd.android.cursor.item/vnd.oblelio.provider.products.images";
            case ALL_OPTIONS:
                return "vnd.android.cursor.item/vnd.oblelio.provider.products.options";
            default:
                throw new IllegalArgumentException( "Unsupported uri: " + uri );
        }
    }

    /**
     * Inserts values into the matched table and returns the new row's URI, or null when no table
     * matched or the row was not inserted.
     */
    @Override
    public Uri insert( final Uri uri, final ContentValues values ) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        String nullMember=null;
        Uri contentUrl = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_PRODUCTS:
            // An id in the URI plays no part; the row goes into products with whatever _id the
            // values carry or SQLite assigns.
            case SINGLE_PRODUCT:
                contentUrl = Products.CONTENT_URI;
                table = Products.TABLE_NAME;
                break;
            case ALL_IMAGES:
                contentUrl = ProductImages.CONTENT_URI;
                table = ProductImages.TABLE_NAME;
                break;
            case ALL_OPTIONS:
                contentUrl = ProductOptions.CONTENT_URI;
                table = ProductOptions.TABLE_NAME;
                break;
            case FILTERS_FOR_PRODUCTS:
                contentUrl = ProductsFilters.CONTENT_URI;
                table = ProductsFilters.TABLE_NAME;
                break;
        }
        if( table != null ) {
            // With CONFLICT_IGNORE a row that clashes with a unique or primary key leaves the
            // stored row untouched and returns -1, so the method returns null and sends no
            // notification.
            long rowId = db.insertWithOnConflict( table, nullMember, values, SQLiteDatabase.CONFLICT_IGNORE );
            if( rowId > -1 ) {
                // Row 42 inserted through the images path gives ".../products/images/42";
                // notifying this child URI also reaches cursors registered on its parent paths.
                Uri items_uri = ContentUris.withAppendedId( contentUrl, rowId );
                getContext().getContentResolver().notifyChange( items_uri, null );
                return items_uri;
            }
        }
        return null;
    }

    /**
     * Returns a cursor over the matched table, or over colors for the colors path.
     */
    @Override
    public Cursor query( final Uri uri, final String[] projection, String selection, final String[] selectionArgs, final String sortOrder ) {
        SQLiteDatabase db;
        try{
            // If opening for writing throws SQLiteException, the query falls back to a read-only
            // database, which is enough for reads.
            db = helper.getWritableDatabase();
        } catch ( SQLiteException ex ){
            db = helper.getReadableDatabase();
        }
        String groupBy = null;
        String having = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_PRODUCTS:
                table = Products.TABLE_NAME;
                break;
            case SINGLE_PRODUCT:
                String rowId = uri.getPathSegments().get( 1 );
                table = Products.TABLE_NAME;
                // appendWhere puts _id=42 into the WHERE clause, and the builder ANDs it with the
                // caller's selection.
                qb.appendWhere( BaseColumns._ID + "=" + rowId );
                break;
            case FILTERS_FOR_PRODUCTS:
                table = ProductsFilters.TABLE_NAME;
                break;
            case ALL_IMAGES:
                table = ProductImages.TABLE_NAME;
                break;
            case ALL_OPTIONS:
                table = ProductOptions.TABLE_NAME;
                break;
            // The subquery similar_products collects ids of products whose upper-cased brand and
            // name equal the two arguments, the join keeps their option rows, and group by 1 folds
            // them to one row per color name; with arguments {"BRAND", "SHIRT"}, options of a
            // "Brand"/"Shirt" product and of a "BRAND"/"SHIRT" product that are both named "red"
            // give one "red" row.
            case COLORS_FOR_PRODUCT:
                // selectionArgs[0] is the brand name, selectionArgs[1] the product name (both upper case)
                final String sql  = "select "+ProductOptions.COLOR_NAME+", "+ ProductOptions.COLOR_ID+
                        " from " + ProductOptions.TABLE_NAME+", (select "+Products.ID+" from "+Products.TABLE_NAME+" where upper(" +
                        Products.BRAND_NAME +") = ? and upper(" + Products.NAME +")" +
                        " = ?) as similar_products where similar_products."+Products.ID+" " +
                        "= "+ProductOptions.TABLE_NAME+"."+ ProductOptions.PRODUCT_ID+" group by 1";
                // Returns before the builder path, so projection, selection and sortOrder are not
                // applied and no notification URI is set; selectionArgs needs at least two entries
                // or the indexing throws.
                return db.rawQuery(sql, new String[]{ selectionArgs[0], selectionArgs[1] });
        }
        qb.setTables( table );
        final Cursor ret = qb.query( db, projection, selection, selectionArgs, groupBy, having, sortOrder );
        // Registering the cursor on the request URI lets notifyChange calls from delete, insert
        // and update make it reload.
        ret.setNotificationUri( getContext().getContentResolver(), uri );
        return ret;
    }

    /**
     * Updates rows of the matched table with values and returns how many changed; a null selection
     * updates every row, and the single-product path ANDs _id with the caller's selection as
     * delete does.
     */
    @Override
    public int update( final Uri uri, final ContentValues values, String selection, final String[] selectionArgs ) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_PRODUCTS:
                table = Products.TABLE_NAME;
                break;
            case SINGLE_PRODUCT:
                table = Products.TABLE_NAME;
                String rowId = uri.getPathSegments().get( 1 );
                selection = BaseColumns._ID + "=" + rowId + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ")" : "" );
                break;
            case FILTERS_FOR_PRODUCTS:
                table = ProductsFilters.TABLE_NAME;
                break;
            case ALL_IMAGES:
                table = ProductImages.TABLE_NAME;
                break;
            case ALL_OPTIONS:
                table = ProductOptions.TABLE_NAME;
                break;
        }
        int count = db.update( table, values, selection, selectionArgs );
        // Observers of the request URI are notified after the update, even when count is 0.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }
}
