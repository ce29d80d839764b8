package com.oblelio.android.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.ProductDetailActivity;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.activities.SalesActivity;
import com.xtify.sdk.api.NotificationsPreference;
import com.xtify.sdk.api.XtifySDK;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sets up Xtify push notifications and launches the activity for a ObleLio deep link.
 *     The deep link type (sale, sales, category or product) selects the activity to launch.
 *    */
public final class XtifyHelper extends DeepLinkHelper {

    static final String TAG = XtifyHelper.class.getSimpleName();
    public static final String JT_PRODUCT = "product";
    public static final String KEY_LAUNCHED_VIA_DEEPLINK = "launched_via_deeplink";
    public static final String JT_SCHEME = "oblelio";
    public static final String JT_SALE = "sale";
    public static final String JT_CATEGORY = "category";
    public static final String JT_SALES = "sales";
    public static final String JT_SEPARATOR = "://"; 
    public static final String JT_PARAMS_SEPARATOR = "&";
    public static final String JT_PARAMS_INIT = "?";
    /**
     * Maps a deep link type to the activity it opens. "sale" and "category" both open
     * ProductsActivity, and a type not in the map launches nothing.
     */
    private final static HashMap<String,Class<?>> LAUNCH_MAP = new HashMap<String,Class<?>>();
    static Context context;

	public static final String XTIFY_TAG = "xtifyTag";
	public static final String XTIFY_NOTIFICATION = "xtifyNotication";
    
    public static class IllegalLaunchUri extends RuntimeException {
        private static final long serialVersionUID = -7819979135286299936L;

        public IllegalLaunchUri(final String detailMessage) {
            super(detailMessage);
        }  
    }
    
    static {
        
    	LAUNCH_MAP.put(JT_SALES,SalesActivity.class);
        LAUNCH_MAP.put(JT_SALE,ProductsActivity.class);
        LAUNCH_MAP.put(JT_CATEGORY,ProductsActivity.class);
        LAUNCH_MAP.put(JT_PRODUCT,ProductDetailActivity.class);
        
        // Taken once when the class loads, so JTApp must already have its instance before
        // XtifyHelper is first used. Every SDK call below goes through this application context.
        context = JTApp.getInstance();
        
    }

    public XtifyHelper(String uri) {
        super(uri);
        init();
    }

    public XtifyHelper(long saleId) {
        super(saleId);
        init();
    }

    private void init() {

        // Start the Xtify SDK
        XtifySDK.start(context, "YOUR_XTIFY_APP_KEY", "YOUR_GCM_SENDER_ID");  

        // Set notification preferences
        NotificationsPreference.setSoundEnabled(context, true);
        NotificationsPreference.setVibrateEnabled(context, true);
        NotificationsPreference.setLightsEnabled(context, true);

        // Set a small icon to be used for notifications
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 ) {
            // Exact match: only API 10 gets the Gingerbread icon, and every other version uses the
            // default one.
            NotificationsPreference.setIcon(context, R.drawable.ic_stat_jt_gingerbread);
        }
        else {
            NotificationsPreference.setIcon(context, R.drawable.ic_stat_jt);
        }
        
        // Add locale tag
        updateLocale();
        
        // Get and print Xid
        String xId = XtifySDK.getXidKey(JTApp.getInstance());
        // Diagnostics are logged only in development builds. A null Xid logs a warning instead.
        if( BuildHelper.isDevelopment(context) ) {
	        if (xId != null) {
	        	// Print Xid for development
		        Log.d(TAG, "Xid: " + xId + " v." + XtifySDK.getSdkVerNumber());
		        Log.d(TAG, "Current country code is: " + getCountry());
		        Log.d(TAG, "Xtify is enabled: "+Boolean.toString(XtifySDK.isNotificationEnabled(context)));
	        }
			else {
				Log.w(TAG, "No Xid");
			}
        }

    }

    /**
     * Enable or disable Xtify push
     * 
     * @param shouldPush true to enable notifications, false to disable them
     */
    public static void enableNotifications(boolean shouldPush) {
        if (shouldPush)
            XtifySDK.enableNotification(JTApp.getInstance());
        else
            XtifySDK.disableNotification(JTApp.getInstance());
    }
    
    /**
     * Update the locale if needed, adding the new locale and deleting the old locale (if different)
     */
    public static void updateLocale() {
    	// The last country tag sent to Xtify is kept under XTIFY_TAG. The empty default means none
    	// has been saved yet.
    	SharedPreferences prefs = JTApp.getInstance().getAppPrefs();
		String savedCode = prefs.getString(XTIFY_TAG,"");
		String currentCode = getCountry();
		
		// Nothing is sent when the country is unchanged. Otherwise the new tag is added and saved
		// before the old one is removed. For example, with "US" saved and "CA" current: add CA,
		// save CA, then untag US.
		if( !currentCode.equals(savedCode)) {
			
			// Add the new tag
			XtifySDK.addTag(context, currentCode);

			// Save the current country code
	        prefs.edit().putString(XTIFY_TAG,currentCode).commit();
	        
	        // Remove the old one if there was one
	        if( !StringHelper.isNullOrEmpty(savedCode) ) {
	        	XtifySDK.unTag(context, savedCode);
			}
		}
    }

    /**
     * Get country code
     * 
     */
    private static String getCountry() {
    	return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Parses the deeplink and determines which Activity to launch
     */
    @Override
    public boolean launchIntent() {

    	boolean handled = false;
    	
        isValidURI();

        hasParts();

        
        // A bad URI, or one without parts, still opens the app at the sales list. GA parameters
        // are read first so any UTM campaign is recorded.
        if( !isValidURI() || !hasParts() ){
        	Log.e(TAG,uri+" is a poorly formed ObleLio notification URL");
        	
        	// Check Google Analytics parameters for Referrer string
        	checkGAQueryParams(queryString);
        	
        	// Poorly formed deep link, redirect to ObleLio home (Sales)
        	type = JT_SALES;
        }

        List<String> parts = getParts();
        
        // If we don't have any parts, set them to an empty ArrayList
        if( parts == null ) parts = new ArrayList<String>();
        
        Class<?> launchClass = null;
        // A null type, or one missing from LAUNCH_MAP, leaves handled false and launches nothing.
        if( type != null ) {
        	launchClass = LAUNCH_MAP.get(type);
        }
        if( launchClass != null ) {
        	Log.d(TAG,"Deeplink type = "+type+" / launchClass = "+launchClass);
        	handled = launchIntentHelper(launchClass);
        }
        
        return handled;
    }
    
    /**
     * Used by launchIntent to build and launch the TaskStack as necessary
     * @return true if the pending intent was sent
     */
    @DebugLog
    private boolean launchIntentHelper(Class<?> launchClass) {

    	boolean handled = false;
    	
        // The back stack is the manifest parent chain of SalesActivity, with the deep link target
        // on top.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        
        stackBuilder.addParentStack(SalesActivity.class);

        // Runs before addNextIntent, so it edits only the parent intents. The target intent gets
        // its extras below.
        addStackExtras(stackBuilder);
        
        // Build the tap-intent - the one that will "open" a task
        Intent launchIntent = new Intent(context,launchClass);
        addExtras(launchClass.getSimpleName(), launchIntent);
        addQueryParams(launchIntent, queryString);
        
        stackBuilder.addNextIntent(launchIntent);
        
        // Tracked before sending, so it is recorded even when the send fails.
        AnalyticsHelper.trackDeepLink(uri);
        
        try {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras on each deep link. A cancelled intent is only logged, and the method returns
			// false.
			stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
	        handled = true;
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
        
        return handled;
    }
    
    @DebugLog
    private void addStackExtras(TaskStackBuilder stackBuilder) {
        // Update each intent to include the right extras
        Intent[] intents = stackBuilder.getIntents();
        for (int i = 0; i < intents.length; i++) {
        	// The short class name can be relative to the package, as in
        	// ".activities.SalesActivity". That is why addExtras matches with endsWith.
        	String className = intents[i].getComponent().getShortClassName();
        	addExtras(className,stackBuilder.editIntentAt(i));
        } 
    }
    
    /**
     * Add the extras to the intent based on the classname.
     */
    @DebugLog
    private void addExtras(String className, Intent intent) {
    	
        // Update each intent to include the right extras
    	intent.putExtra(KEY_LAUNCHED_VIA_DEEPLINK, true);
    	// Both this key and KEY_LAUNCHED_VIA_DEEPLINK are set to true on every deep link intent.
    	intent.putExtra("is_launched_from_deep_link", true);
    	intent.putExtra("deeplink_uri", uri);
    	
    	if( className.endsWith(SalesActivity.class.getSimpleName()) ) {
        	Log.d(TAG,"Xtify launching SalesActivity");
        	addSalesExtras(intent);
        } else if( className.endsWith(ProductsActivity.class.getSimpleName()) ) {
        	Log.d(TAG,"Xtify launching Product[s]Activity");
        	addSaleExtras(intent, getSaleID(), getCateoryID());
        } else if( className.endsWith(ProductDetailActivity.class.getSimpleName()) ) {
        	Log.d(TAG,"Xtify launching ProductActivity");
        	addProductExtras(intent, getSaleID(), getProductID());
        }
    }

    @DebugLog
    private static void addSalesExtras(Intent salesIntent){
        salesIntent.putExtra("look_around", true)
        .putExtra("is_launched_from_deep_link", true);
    }

    @DebugLog
    private static void addSaleExtras(Intent saleIntent, long saleID, long categoryID){
    	saleIntent.putExtra("is_launched_from_deep_link", true);

    	// A positive category ID wins over the sale ID. Each branch sets its own referrer value
    	// and only one of the two IDs.
    	if( categoryID > 0 ) {
            saleIntent.putExtra("referrer", 2)
            		.putExtra("category_id", categoryID);
    	} else {
            saleIntent.putExtra("referrer", 0)
            		.putExtra("sale_id", saleID);
    	}
    }

    @DebugLog
    private static void addProductExtras(Intent productIntent, long saleID, long productID){
        productIntent.putExtra("sale_id", saleID)
                .putExtra("product_id", productID)
                .putExtra("is_launched_from_deep_link", true);
    }

    /**
     * Get the string part of a URI split, and verify if it is within range, returns null if not
     * @param uriParts the split URI
     * @param pos index of the wanted part
     * @return the part at pos, or null
     */
    @DebugLog
    private static String getUriPart(String[] uriParts, int pos) {
        return uriParts != null && uriParts.length > pos ? uriParts[pos] : null;
    }

    /**
     * Reads the Google Analytics parameters of the deep link query string and saves the UTM referrer
     * for campaign tracking if UTM parameters are present.
     * @param strQueryParams The query string of the deep link.
     * @return The value of the "referrer" parameter, or null.
     */
    private static String checkGAQueryParams(String strQueryParams) {
    	
		String retVal = null;
		
		// If there is a query string, split it up in to params
		if (!StringHelper.isNullOrEmpty(strQueryParams)) {
			
			// Split the query params:
			String[] paramArr = (String[])strQueryParams.split(JT_PARAMS_SEPARATOR);
			if( paramArr != null ) {
				boolean bSaveUtmReferrer = false;
				
				for( String param : paramArr ) {
					if (!StringHelper.isNullOrEmpty(param)) {
						// Only pairs with exactly one "=" count. "a=" splits to one part and
						// "a=b=c" to three, so both are skipped. A repeated referrer key keeps its
						// last value.
						String[] parts = param.split("=");
						if ((parts != null) && (parts.length == 2)) {
							String key = parts[0];
							String value = parts[1];

							if ("referrer".equals(key)) {
								retVal = value;
							} else if ((key != null) && key.startsWith("utm_")) {
								bSaveUtmReferrer = true;
							}
						}
					}
				}

				// Any key starting with utm_ causes the whole query string, not just the UTM
				// pairs, to be decoded and saved.
				if (bSaveUtmReferrer) {
					Log.d(TAG, "Setting UTM campaign for deep link @ " + strQueryParams);
					GAHelper.saveReferrerString(GAHelper.decodeReferrer(strQueryParams));
				}						
			}
		}
		
		return retVal;
    }

	private static void addQueryParams(Intent intent, String strQueryParams) {

		// The extra is added only when the referrer value is non-empty.
		String value = checkGAQueryParams(strQueryParams);
		if (!StringHelper.isNullOrEmpty(value)) {
			intent.putExtra("ga_referrer", value);
		}
	}

}
