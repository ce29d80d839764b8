/*
 * Serves the categories SQLite table as a content provider, addressed either as the whole table or
 * as one row by numeric id. URI matching picks the case; single-row URIs restrict writes with an
 * _id condition ANDed to the caller's where and restrict reads through the query builder. The
 * database comes from the inherited helper; writes notify observers, and query cursors are
 * registered on their URI to hear them.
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

public class CategoriesProvider extends AtomicBatchContentProvider {
    static final String TAG = CategoriesProvider.class.getSimpleName();
    
    public static final String AUTHORITY = "com.oblelio.provider.CategoriesProvider";
    
    public static final class Categories {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Categories.TABLE_NAME);
        
        public static final String TABLE_NAME = "categories";
    
        public static final String ID = "_id";
        public static final String SORT_ORDER = "sort_order";
        
        public static final String NAME = "name";
        public static final String SLUG = "slug";
        /**
         * The constant name differs from the stored column name img_url.
         */
        public static final String IMAGE_URL = "img_url";
        public static final String TOTAL_PRODUCTS = "total_products";
        
        // from Department
        public static final String DEPARTMENT_ID = "department_id";
        /**
         * Department fields are copied onto each category row; department_id is a text column in
         * the schema, unlike the integer ids elsewhere.
         */
        public static final String DEPARTMENT_NAME = "department_name";
        public static final String DEPARTMENT_SLUG = "department_slug";
        
        public static final String CREATED_DATE = "created_date";
        
        // To show on grid of Categories
        public static final String[] PROJECTION_CATEGORIES_GRID = {
        	ID, NAME, IMAGE_URL
        };
    }

    static final int ALL_CATEGORIES = 1;
    static final int SINGLE_CATEGORY = 2;

    // URI Matcher
    static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, Categories.TABLE_NAME, ALL_CATEGORIES);
        // Matches .../categories and .../categories/<digits>; any other path returns NO_MATCH.
        URI_MATCHER.addURI(AUTHORITY, Categories.TABLE_NAME + "/#", SINGLE_CATEGORY);
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
    	SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch (URI_MATCHER.match(uri)) {
            case ALL_CATEGORIES:
                table = Categories.TABLE_NAME;
                break;
            case SINGLE_CATEGORY:
                table = Categories.TABLE_NAME;
                // For .../categories/9 with where "slug='x'" the clause becomes "_id=9 AND
                // (slug='x')"; an empty where gives "_id=9".
                String id = uri.getPathSegments().get(1);
                where = Categories.ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
        }

        // Passing "1" instead of null still deletes all rows yet makes SQLite return the deleted
        // count.
        int count = db.delete(table, where == null ? "1" : where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case ALL_CATEGORIES:
            case SINGLE_CATEGORY:
                // Both URI shapes share one single-item MIME type; unmatched URIs throw.
                return "vnd.android.cursor.item/vnd.oblelio.provider.categories";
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
            case ALL_CATEGORIES:
            case SINGLE_CATEGORY:
		        // Any id segment in the URI is ignored; the new row's id comes from values or
		        // SQLite.
		        baseUri = Categories.CONTENT_URI;
                table = Categories.TABLE_NAME;
                break;
        }

        if (table != null) {
	        // With CONFLICT_REPLACE, a category whose _id already exists replaces the stored row.
	        long id = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
	        if (id > -1) {
	            // Returns a URI under CONTENT_URI built from the row id SQLite reports.
	            Uri insertedUri = ContentUris.withAppendedId(baseUri, id);
	            getContext().getContentResolver().notifyChange(insertedUri, null);
	            return insertedUri;
	        }
        }

        // Null means the URI was unmatched or SQLite returned -1.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
    		String sortOrder) {

    	SQLiteDatabase db;
        try {
            // If the writable open throws, a read-only handle is used so queries still run.
            db = helper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = helper.getReadableDatabase();
        }

        String groupBy = null;
        String having = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Fixed table, so unmatched URIs read every category.
        String table = Categories.TABLE_NAME;

        switch (URI_MATCHER.match(uri)) {
            case SINGLE_CATEGORY:
                String id = uri.getPathSegments().get(1);
                // ANDed with selection by the builder: selection "total_products>0" on
                // .../categories/9 returns row 9 only if it has products.
                qb.appendWhere(Categories.ID + "=" + id);
                break;
        }

        qb.setTables(table);

        Cursor c = qb.query(db, projection, selection, selectionArgs,
                groupBy, having, sortOrder);

        // Lets observers of this URI be told when writes call notifyChange.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	SQLiteDatabase db = helper.getWritableDatabase();
        String table = null;
        switch (URI_MATCHER.match(uri)) {
            case ALL_CATEGORIES:
                table = Categories.TABLE_NAME;
                break;
            case SINGLE_CATEGORY:
                table = Categories.TABLE_NAME;
                // Same where building as delete; a null where updates every row.
                String id = uri.getPathSegments().get(1);
                where = Categories.ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                break;
        }

        int count = db.update(table, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
