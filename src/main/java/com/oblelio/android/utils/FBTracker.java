/*
 * Reports app launches, purchases and completed registrations to the Facebook app-events service,
 * using the application ID from the app's string resources. Purchase and registration events go
 * through one AppEventsLogger that getLogger builds on first use and keeps in a static field,
 * while launches go through activateApp and do not touch that logger.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;

import java.math.BigDecimal;
import java.util.Currency;

public class FBTracker {
	
    public static final String REGISTRATION_METHOD_FACEBOOK = "facebook";
    public static final String REGISTRATION_METHOD_GOOGLE = "google";
    public static final String REGISTRATION_METHOD_EMAIL = "email";

    private static final String CURRENCY_CODE = "USD";

	/**
	 * Stays null until the first purchase or registration event, then is reused for the rest of
	 * the process.
	 */
	private static AppEventsLogger logger;
	
	private FBTracker(){}
	
	public static void logAppLaunch(){
	    Context jtApp = JTApp.getInstance();
        AppEventsLogger.activateApp(jtApp, jtApp.getString(R.string.facebook_application_id));
	}
	
	public static void logPurchase(String totalAmount, long itemCount, long cartId){

	    BigDecimal purchaseAmount;
	    
        // A total that BigDecimal cannot parse, such as "12,50" or "$5", still logs the purchase,
        // but with an amount of zero.
        try {
            purchaseAmount = new BigDecimal(totalAmount);
        }
        catch(NumberFormatException e) {
            purchaseAmount = BigDecimal.ZERO;
        }

        Bundle parameters = new Bundle();
        parameters.putLong("fb_num_items", itemCount);
        parameters.putLong("fb_content_id", cartId);

        // The amount is always reported in US dollars, whatever the device locale.
        getLogger().logPurchase(purchaseAmount, Currency.getInstance(CURRENCY_CODE), parameters);
    }
	
	public static void logRegistrationCompleted(String registrationMethod){
		// A null or empty method is reported as an email registration.
		if (StringHelper.isNullOrEmpty(registrationMethod)){
			registrationMethod = REGISTRATION_METHOD_EMAIL;
		}
		
		Bundle parameters = new Bundle();
		parameters.putString("fb_registration_method", registrationMethod);
		
		getLogger().logEvent("fb_mobile_complete_registration", parameters);
	}
	
	private static AppEventsLogger getLogger(){
		if (logger == null){
		    Context jtApp = JTApp.getInstance();
			logger = AppEventsLogger.newLogger(jtApp, jtApp.getString(R.string.facebook_application_id));
		}
		
		return logger;
	}
	
}
