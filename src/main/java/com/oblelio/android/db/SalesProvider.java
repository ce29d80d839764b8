/*
 * Exposes the sales table through two content URIs: the whole table and a single row by numeric
 * id. It follows the same pattern as the products provider: match the URI, pick the table, run the
 * SQLite call. Each write runs on the writable database from the inherited helper and then
 * notifies observers. query registers its cursor on the request URI, so those notifications make
 * it reload.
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

public class SalesProvider extends AtomicBatchContentProvider {

    static final String TAG = SalesProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.oblelio.provider.SalesProvider";
    public static final class Sales{
        public static final String TABLE_NAME = "sales";
        public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/" + TABLE_NAME );
        public static final String ID = BaseColumns._ID;
        public static final String NAME = "name";
        public static final String IMAGE = "image";
        public static final String WIDE_IMAGE = "wide_image";
        public static final String SORT_ORDER = "sort_order";
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String TYPE = "type";
        public static final String BRANDS_ID = "brands_id";
        public static final String SIZES_ID = "sizes_id";
        public static final String SHOW_TIMER = "show_timer";
        public static final String EST_DELIVERY = "est_delivery";
        public static final String CREATED_DATE = "created_date";
        public static final String[] PROJECTION_SALES_GRID = {ID,NAME,END_DATE,IMAGE,TYPE,CREATED_DATE, SORT_ORDER,SHOW_TIMER};
        public static final String[] PROJECTION_SALES_EST_DELIVERY = {EST_DELIVERY};
        public static final String[] PROJECTION_SALE_DETAILS = { ID,NAME,END_DATE };
    }

    /**
     * Codes returned by URI_MATCHER.match; an unmatched URI yields UriMatcher.NO_MATCH.
     */
    static final int ALL_SALES = 1;
    static final int SINGLE_SALE = 2;

    static final UriMatcher URI_MATCHER = new UriMatcher( UriMatcher.NO_MATCH );
    static {
        URI_MATCHER.addURI( AUTHORITY, Sales.TABLE_NAME, ALL_SALES );
        // "#" matches only digits, so the id taken from "sales/7" is numeric when it is
        // concatenated into SQL.
        URI_MATCHER.addURI( AUTHORITY, Sales.TABLE_NAME + "/#", SINGLE_SALE );
    }

    /**
     * Deletes matching sales rows, returns the count and notifies observers of the request URI.
     */
    @Override
    public int delete( final Uri uri, String selection, final String[] selectionArgs ) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_SALES:
                table = Sales.TABLE_NAME;
                break;
            case SINGLE_SALE:
                table = Sales.TABLE_NAME;
                String rowId = uri.getPathSegments().get( 1 );
                // "sales/7" has segments ["sales", "7"]; the caller's selection is parenthesized
                // so an OR inside it stays bound to _id=7.
                selection = BaseColumns._ID + "=" + rowId + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ")" : "" );
                break;
        }
        // A null selection becomes "1", deleting every row while still getting a row count back.
        final int count = db.delete( table, selection == null ? "1" : selection, selectionArgs );
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    /**
     * Both paths share one MIME type string; any other URI throws IllegalArgumentException.
     */
    @Override
    public String getType( final Uri uri ) {
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_SALES:
            case SINGLE_SALE:
                return "vnd.android.cursor.item/vnd.oblelio.provider.sales";
            default:
                throw new IllegalArgumentException( "Unsupported uri: " + uri );
        }
    }

    /**
     * Inserts values into the sales table and returns the new row's URI, such as ".../sales/7", or
     * null when nothing was inserted.
     */
    @Override
    public Uri insert( final Uri uri, final ContentValues values ) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        String nullMember=null;
        Uri contentUrl = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_SALES:
            // An id in the URI plays no part; SQLite or the values decide the row's _id.
            case SINGLE_SALE:
                contentUrl = Sales.CONTENT_URI;
                table = Sales.TABLE_NAME;
                break;
        }
        if( table != null ) {
            // CONFLICT_IGNORE returns -1 for a row that clashes with a unique key, so such an
            // insert returns null and sends no notification.
            long rowId = db.insertWithOnConflict( table, nullMember, values, SQLiteDatabase.CONFLICT_IGNORE );
            if( rowId > -1 ) {
                Uri items_uri = ContentUris.withAppendedId( contentUrl, rowId );
                getContext().getContentResolver().notifyChange( items_uri, null );
                return items_uri;
            }
        }
        return null;
    }

    /**
     * Returns a cursor over the sales table, limited to one id on the single-row path.
     */
    @Override
    public Cursor query( final Uri uri, final String[] projection, String selection, final String[] selectionArgs, final String sortOrder ) {
        SQLiteDatabase db;
        try{
            // If opening for writing throws SQLiteException, the query falls back to a read-only
            // database.
            db = helper.getWritableDatabase();
        } catch ( SQLiteException ex ){
            db = helper.getReadableDatabase();
        }
        String groupBy = null;
        String having = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The table is preset, so a URI that matches neither entry still queries the whole sales
        // table with the caller's selection.
        String table = Sales.TABLE_NAME;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_SALES:
                table = Sales.TABLE_NAME;
                break;
            case SINGLE_SALE:
                String rowId = uri.getPathSegments().get( 1 );
                table = Sales.TABLE_NAME;
                // The builder ANDs this _id condition with the caller's selection.
                qb.appendWhere( BaseColumns._ID + "=" + rowId );
                break;
        }
        qb.setTables( table );
        final Cursor ret = qb.query( db, projection, selection, selectionArgs, groupBy, having, sortOrder );
        // The cursor reloads when delete, insert or update notify this URI.
        ret.setNotificationUri( getContext().getContentResolver(), uri );
        return ret;
    }

    /**
     * Updates matching sales rows and returns how many changed; a null selection updates every
     * row, and the single-row path ANDs _id with the caller's selection.
     */
    @Override
    public int update( final Uri uri, final ContentValues values, String selection, final String[] selectionArgs ) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch( URI_MATCHER.match( uri ) ) {
            case ALL_SALES:
                table = Sales.TABLE_NAME;
                break;
            case SINGLE_SALE:
                table = Sales.TABLE_NAME;
                String rowId = uri.getPathSegments().get( 1 );
                selection = BaseColumns._ID + "=" + rowId + ( !TextUtils.isEmpty( selection ) ? " AND (" + selection + ")" : "" );
                break;
        }
        int count = db.update( table, values, selection, selectionArgs );
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

}
