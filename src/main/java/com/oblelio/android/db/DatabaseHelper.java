/*
 * Opens oblelio.db and lays out seven tables for the cached catalogue and cart data the providers
 * read and write. Schema changes are handled destructively: any version change drops every table
 * and recreates it empty, so local data must be refetchable. getData runs any raw SQL string and
 * returns two cursors, one for rows and one for a status message, catching SQL and other failures
 * instead of throwing.
 */
package com.oblelio.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper  {

	public static final String DATABASE_NAME = "oblelio.db";
    /**
     * The constructor does not read this constant; the version the caller passes decides when
     * onUpgrade runs.
     */
    public static final int VERSION_NUMBER = 8;

    /**
     * Assigned only in onCreate, so it stays null until this helper has created the database in
     * the current process.
     */
    private SQLiteDatabase db;
    
    /**
     * The seven table names in the same order onCreate creates them.
     */
    public static final String[] tableNames = {
    	"sales",
    	"products",
    	"products_filters",
    	"product_images",
    	"product_options",
    	"categories",
    	"cart_items"
    };
    
    static final String SALES_TABLE_CREATE = 
		"create table sales ( _id integer primary key, name text, start_date text, end_date text, est_delivery text, image text, wide_image text, brands_id integer, sizes_id integer, type text, created_date datetime, sort_order integer, show_timer boolean )";
    
    static final String PRODUCTS_TABLE_CREATE = 
		"create table products ( _id integer primary key, name text, product_url text, price text, retail text, image text, sold_out boolean, almost_sold_out boolean, desc text, features text, weight text, position integer, categories_id integer, brand_id integer, brand_name text, department_id integer, options_id integer, sale_id integer, created_date datetime, sort_order integer )";
    
    // Products Filters
    static final String PRODUCTS_FILTERS_TABLE_CREATE =
    	" create table products_filters ( _id integer primary key autoincrement, referrer_type integer, referrer_id integer, filters_json text, results_count integer)";
   
    /**
     * Like products_filters, this table uses autoincrement; the others use a plain integer primary
     * key, which keeps a supplied _id and otherwise picks one.
     */
    static final String PRODUCT_IMAGES_TABLE_CREATE = 
		"create table product_images ( _id integer primary key autoincrement, image text, product_id integer, created_date datetime, sort_order integer )";
		
    static final String PRODUCT_OPTIONS_TABLE_CREATE =
		"create table product_options ( _id integer primary key, sku text, color_id integer, color_code text, color_name text, size_id integer, size_code text, size_name text, size_rank integer, size_department text, sellable integer, in_stock_sellable integer, sold_out integer, product_id integer, created_date datetime )";
    
	/**
	 * department_id has text type here, so numeric ids stored in it are kept as text.
	 */
	static final String CATEGORIES_TABLE_CREATE =
		"create table categories ( _id integer primary key, name text, slug text, img_url text, total_products int, department_id text, department_name text, department_slug text, created_date datetime, sort_order integer )";
	
	// Cart Items
    static final String CART_ITEM_TABLE_CREATE = 
		"create table cart_items ( _id integer primary key, sku text, cart_id int, product_id int, name text, expires text, price text, image text, brand_id int, brand_name text, color_id int, color_name text, size_id int, size_name text, sale_id int, qty int, is_expired int, is_returnable int, est_delivery text, created_date datetime, sort_order integer )";
    
	
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Keeps the handle SQLiteOpenHelper passes in; getDb returns it.
    	this.db = db;
        
        db.execSQL(SALES_TABLE_CREATE);
        db.execSQL(PRODUCTS_TABLE_CREATE);
        db.execSQL(PRODUCTS_FILTERS_TABLE_CREATE);
        db.execSQL(PRODUCT_IMAGES_TABLE_CREATE);
        db.execSQL(PRODUCT_OPTIONS_TABLE_CREATE);
        db.execSQL(CATEGORIES_TABLE_CREATE);
        db.execSQL(CART_ITEM_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted: every upgrade drops all seven tables and
        // rebuilds them empty, losing stored rows.
        dropAllTables(db);
        onCreate(db);
    }
    
    public SQLiteDatabase getDb() {
		return db;
	}
    
    private static void dropAllTables(SQLiteDatabase db) {
        // IF EXISTS lets the drop run even when a listed table was never created.
        db.execSQL("DROP TABLE IF EXISTS sales");
        db.execSQL("DROP TABLE IF EXISTS products");
        db.execSQL("DROP TABLE IF EXISTS products_filters");
        db.execSQL("DROP TABLE IF EXISTS product_images");
        db.execSQL("DROP TABLE IF EXISTS product_options");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS cart_items");
    }
    
    /**
     * Always returns a two-slot list: slot 0 holds the result cursor only when the query returned
     * rows, slot 1 a one-column cursor holding "Success" or the exception message.
     */
    public ArrayList<Cursor> getData(String Query){
	    //get writable database
	    SQLiteDatabase sqlDB = this.getWritableDatabase();
	    // The status column is named "mesage" as it stands; callers reading slot 1 must use that
	    // exact name.
	    String[] columns = new String[] { "mesage" };
	    //an array list of cursor to save two cursors one has results from the query 
	    //other cursor stores error message if any errors are triggered
	    ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
	    MatrixCursor Cursor2= new MatrixCursor(columns);
	    alc.add(null);
	    alc.add(null);
	    

	    try{
		    	String maxQuery = Query ;
		        //execute the query results will be save in Cursor c
		        Cursor c = sqlDB.rawQuery(maxQuery, null);
		
		        //add value to cursor2
		        Cursor2.addRow(new Object[] { "Success" });   
		
		        // Status is set before the row check, so a query that returns nothing still
		        // reports Success.
		        alc.set(1,Cursor2);
		        // A zero-row result leaves slot 0 null; a SELECT on an empty table gives [null,
		        // Success].
		        if (null != c && c.getCount() > 0) {
		
		            alc.set(0,c);
		            // Positions the cursor on its first row before handing it back.
		            c.moveToFirst();
		
		            return alc ;
		        }
		        return alc;
	    }catch(SQLException sqlEx){
	        // SQLException is caught ahead of the general Exception as Java requires for a
	        // subclass; in both branches ""+getMessage() turns a null message into the text
	        // "null".
	        Log.d("printing exception", sqlEx.getMessage());
	        //if any exceptions are triggered save the error message to cursor an return the arraylist
	        Cursor2.addRow(new Object[] { ""+sqlEx.getMessage() });   
	        alc.set(1,Cursor2);
	        return alc;
	    }catch(Exception ex){

	        Log.d("printing exception", ex.getMessage());

	        //if any exceptions are triggered save the error message to cursor an return the arraylist
	        Cursor2.addRow(new Object[] { ""+ex.getMessage() });   
	        alc.set(1,Cursor2);
	        return alc;
	    }

	}
	
}
