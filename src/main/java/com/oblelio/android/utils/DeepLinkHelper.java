package com.oblelio.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*** 
 * This is the base class we will use to process any deep 
 * links that are launched into the app.
 * 
 * Here is where we put any common deep link functionality among different deep link types to help avoiding duplication of code.
 *
 */

public abstract class DeepLinkHelper {
	protected String queryString;
	private List<String> parts;
	protected String uri;
	protected String protocol;
	
	public String type;
	public long saleID;
	
	public static final String TAG = DeepLinkHelper.class.getSimpleName();
	public final List<String> URI_SCHEMES = Arrays.asList("http:", "https:");
	public final List<String> URI_SCHEMES_INTERNAL = Arrays.asList("oblelio:");

	public final List<String> URI_DOMAINS = Arrays.asList("shop.example", "www.shop.example");
	public final List<String> URI_TRIGGERS = Arrays.asList("sales", "sale", "product", "products", "categories");
	public final List<String> URI_TRIGGERS_INTERNAL = Arrays.asList("sales", "categories");

	public final List<String> URI_SALE_TRIGGERS = Arrays.asList("sales", "sale");
	public final List<String> URI_PRODUCT_TRIGGERS = Arrays.asList("product",  "products");
	public final List<String> URI_CATEGORY_TRIGGERS = Arrays.asList("category",  "categories");
	
	public static final String KEY_DEEPLINK_URI = "deeplink_uri";
	
	public static final String IS_LAUNCHED_FROM_DEEP_LINK = "is_launched_from_deep_link";
	
    public static final String DEEPLINK_TYPE_SALE = "sale";
    public static final String DEEPLINK_TYPE_PRODUCT = "product";
    public static final String DEEPLINK_TYPE_CATEGORY = "category";
	
	@DebugLog
	public DeepLinkHelper(String uri){
		if (!StringHelper.isNullOrEmpty(uri)) {
			// Lowercasing before parsing makes scheme, domain and trigger matching
			// case-insensitive, and it lowercases queryString as well. A null or empty uri leaves
			// this.uri null, so there are no parts and no type.
			this.uri = uri.toLowerCase();
		}
		parseURI();
		// Product wins over sale, and sale over category, when several IDs are present. If none is
		// positive, type stays null. saleID is not filled in on this path.
		if(getProductID() > 0){
			type = DeepLinkHelper.DEEPLINK_TYPE_PRODUCT;
			Log.d(TAG,"Product deep link found with ID " + getProductID());
		}else if(getSaleID() > 0){
			type = DeepLinkHelper.DEEPLINK_TYPE_SALE;
			Log.d(TAG,"Sale deep link found with ID " + getSaleID());
		}else if(getCateoryID() > 0){
			type = DeepLinkHelper.DEEPLINK_TYPE_CATEGORY;
			Log.d(TAG,"Category deep link found with ID " + getCateoryID());
		}
	}
	
	/**
	 * Builds a sale link from an ID alone, with no URI. parts stays null, so the ID getters return
	 * -1.
	 */
	public DeepLinkHelper(long saleID){
		type = DEEPLINK_TYPE_SALE;
		this.saleID = saleID;
	}
	
    private boolean isNumeric(String str){  
    	  try {
    	  	  Integer.parseInt(str);
    	  } catch (NumberFormatException e) {
    	  	  return false;
    	  }
    	  return str.matches("-?\\d+(\\.\\d+)?");  //match an int with optional '-'.  
    } 
    
	protected List<String> getParts() {
		return parts;
	}
	/*
	 * Parses out all the parts of the URL
	 */
	@DebugLog
	private boolean parseURI() {
		// Kill the parser the second something is wrong
		if (StringHelper.isNullOrEmpty(uri)) {
			return false;
		}

		// See if there are GET vars
		if (this.uri.contains("?")) {
		    // Takes everything after the first '?' of the whole URI.
		    this.queryString = this.uri.substring(this.uri.indexOf("?") + 1);
		}

		// See if there are directories
		if (!this.uri.contains("/")) {
		    // Without a slash, parts stays null and every ID getter returns -1.
		    return false;
		}

		// If there are sub-directories, split them into an array
		this.parts = new ArrayList<String>(
		        Arrays.asList(this.uri.split("/")));

		// Set the protocol
		this.protocol =	this.parts.get(0);

		
		if (!this.hasParts()) {
		    return false;
		}
		else if (
		    !this.URI_SCHEMES.contains(this.parts.get(0))
		    && !this.URI_SCHEMES_INTERNAL.contains(this.parts.get(0))
		) {
		    return false;
		}

		// Remove leading sections up to the domain or the first trigger
		try {
			for (int i = 0, length = this.parts.size(); i < length; i++) {
				String part = this.parts.get(i);
	            if (this.URI_TRIGGERS.contains(part)) {
	                break;
	            }
	            else {
	                this.parts.remove(i--);
	                length--;
	                if (this.URI_DOMAINS.contains(part)) {
	                    break;
	                }
	            }
	        }
        } catch (Exception e) {
	        e.printStackTrace();
	        return false;
        }
		
		// Split the last item, in case of query string with ?
		if (this.parts == null
		    || this.parts.size() < 1
		) {
		    Log.w(TAG, "No URL parts found - stopping parser");
		    return false;
		}
		int lastItemIndex = this.parts.size() - 1;
		// Only a '?' after the first character splits the segment, so "5?ref=a" becomes "5" and
		// "ref=a". A segment that starts with '?' is kept whole.
		if ( this.parts.get(lastItemIndex).indexOf("?") > 0) {
			this.queryString = this.uri.substring(this.uri.indexOf("?") + 1);
	    	this.parts.addAll(Arrays.asList(this.parts.get(lastItemIndex).split("\\?")));
	    	// The pieces are appended before the original is removed, so lastItemIndex still
	    	// points at the original. ["sales", "5?ref=a"] ends as ["sales", "5", "ref=a"].
	    	this.parts.remove(lastItemIndex);
		}
		
		//remove null and empty items (e.g. if there was two slashes in a row)
		
		this.parts.removeAll(Arrays.asList("", null));
        return true;
	}

	@DebugLog
	protected boolean hasParts() {
		return parts!=null &&parts.size()>0;
	}
	
	/*
	 * A validator function for the URL parts
	 */
	@DebugLog
	public boolean isValidURI() {
		// True as soon as any trigger segment survives parsing.
		boolean ret=false;
		if(!hasParts())
			return ret;
		
		for (String trigger: URI_TRIGGERS){
			if(parts.contains(trigger))
			{
				ret=true;
				break;
			}
		}
		
		if(URI_SCHEMES_INTERNAL.contains(protocol)) {
			//check if we still have valid trigger
			for (String trigger: URI_TRIGGERS_INTERNAL){
				if(parts.contains(trigger))
				{
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
	protected int getSaleID() {
		if(!hasParts())
			return -1;
		for (int i = 0, length = parts.size(); i < length; i++) {
		    // The inner scan skips non-numeric segments, so "sales/summer/42" yields 42. Starting
		    // at i rather than i+1 changes nothing, because a trigger word is never numeric.
		    if(URI_SALE_TRIGGERS.contains(parts.get(i))){
		    	//check the following elements for a number
		    	for(int j = i; j<length;j++){
		    		if(isNumeric(parts.get(j)))
		    			return Integer.parseInt(parts.get(j));
		    	}
		    }
		}
		// -1 means no sale ID. The constructor only accepts IDs above zero.
		return -1;
	}
	
	protected int getProductID() {
		if(!hasParts())
			return -1;
		for (int i = 0, length = parts.size(); i < length; i++) {
		    if(URI_PRODUCT_TRIGGERS.contains(parts.get(i))){
		    	//check the following elements for a number
		    	for(int j = i+1; j<length;j++){
		    		if(isNumeric(parts.get(j)))
		    			return Integer.parseInt(parts.get(j));
		    	}
		    }
		}
		return -1;
	}
	
	protected int getCateoryID() {
		if(!hasParts())
			return -1;
		for (int i = 0, length = parts.size(); i < length; i++) {
		    if(URI_CATEGORY_TRIGGERS.contains(parts.get(i))){
		    	//check the following elements for a number
		    	for(int j = i; j<length;j++){
		    		if(isNumeric(parts.get(j)))
		    			return Integer.parseInt(parts.get(j));
		    	}
		    }
		}
		return -1;
	}
	
	protected abstract boolean launchIntent();
	
	/**
	 * With no Context, the intent is only logged and no Toast is shown.
	 */
	public static void dumpIntent(Intent i){
		dumpIntent(null, i);
	}
    public static void dumpIntent(Context context, Intent i){
        /*We have to know the cause of the intent*/
        Bundle bundle = i.getExtras();
        if (bundle != null) {
          Set<String> keys = bundle.keySet();
          Iterator<String> it = keys.iterator();
          Log.e(TAG,"Dumping Intent start");
          while (it.hasNext()) {
            String key = it.next();
            Log.e(TAG,"["+key+"=" + bundle.get(key)+"]");
          }
          Log.e(TAG,"Dumping Intent end");
        }
        
        if (i != null)
        {
            List<String> lines = new ArrayList<String>();
            lines.add("getDataString() = " + i.getDataString());
            Uri furi = i.getData();
            if (furi != null)
                lines.add("getData() = " + furi.toString());
            Bundle b = i.getExtras();
            if (b != null)
                lines.add("getExtras() = " + b.toString());
            String all = TextUtils.join("\n\n", lines);

            Log.e(TAG,all);
            
            if(context!=null)
            	Toast.makeText(context, all, Toast.LENGTH_LONG).show();
        }
      }

}
