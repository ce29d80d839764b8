/*
 * Wraps the AdXConnect SDK in static methods that always pass JTApp's application context. Simple
 * events go out in one getAdXConnectEventInstance call with a name, label and optional symbol and
 * custom data. Extended events follow a fixed order in every method here: startNewExtendedEvent,
 * then setUserIdParameter and any numbered parameters or product entries, then sendExtendedEvent
 * with a per-screen number from 0 to 5. The purchase and home-page methods send a simple event
 * first and then an extended one.
 */
package com.oblelio.android.utils;

import com.AdX.tag.AdXConnect;
import com.oblelio.android.JTApp;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;
import com.oblelio.android.api.responses.Product;
import com.oblelio.android.model.User;

import java.util.List;

public class AdXHelper {

	public static final String PURCHASE_CONFIRMATION = "Purchase confirmation";
	public static final String EMAIL_SIGNUP = "Email Signup";
	public static final String EMAIL_SIGNIN = "Email Signin";
	/**
	 * EMAIL_SIGNUP_GOOGLE and EMAIL_SIGNIN_GOOGLE share the value "Google", as do the Email and
	 * Facebook pairs, so a label alone does not say whether it was a sign-up or sign-in.
	 */
	public static final String EMAIL_SIGNUP_GOOGLE = "Google";
	public static final String EMAIL_SIGNUP_EMAIL = "Email";
	public static final String EMAIL_SIGNIN_GOOGLE = "Google";
	public static final String EMAIL_SIGNIN_EMAIL = "Email";
	public static final String PUSH_ONOFF_WITH_USER_ID = "Push On/Off with User ID";
	public static final String EMAIL_SIGNUP_FACEBOOK = "Facebook";
	public static final String EMAIL_SIGNIN_FACEBOOK = "Facebook";
	public static final String EMAIL_UNSUBSCRIBE_WITH_USER_ID = "Email Unsubscribe with User ID";
	public static final String USER_ID = "User ID";
	public static final String APP_LAUNCH = "App launch";
	public static final String SIGNUP_PAGE = "Signup Page";
	public static final String REMARKETING_RETARGETING = "Remarketing & Retargeting";
	public static final String CATEGORY_VIEW = "Category View";
	public static final String PRODUCT_VIEW = "Product View";
	public static final String ADD_TO_CART = "Add To Cart";
	public static final String VIEW_CART = "View Cart";
	public static final String SALES_PAGE = "Sales Page";
	public static final String EXISTING_USERS = "Existing Users";
	public static final String DEEPLINK_LAUNCH = "Deeplink Launch";
	public static final String ORDER_CONFIRMATION = "Order Confirmation";
	public static final String ORDER_ID = "Order ID";
	public static final String SALE_VIEW = "Sale View";
	public static final String SALE_VALUE = "Sale Value";
	public static final String PAYMENT_TYPE = "Payment Type";

	/**
	 * Initialize AdXConnect instance
	 *
	 * @param  instantReporting Report app installity instantly or not
	 * @param  logLevel Log Level to print all traces to the console
	 */
	public static void connect(boolean instantReporting, int logLevel) {
		// instantReporting and logLevel are passed straight to the SDK along with the application
		// context.
		AdXConnect.getAdXConnectInstance(JTApp.getInstance().getApplicationContext(), instantReporting, logLevel);
	}

	/**
	 * Reports an event to the AdX Analytics server.
	 *
	 * @param eventName  Custom Event name
	 * @param label      Custom Event value to differentiate
	 * @param customData Any custom data to report
	 */
	public static void sendEvent(String eventName, String label, String symbol, String customData) {
		AdXConnect.getAdXConnectEventInstance(JTApp.getInstance().getApplicationContext(), eventName, label, symbol, customData);
	}

	public static void sendEvent(String eventName, String label, String symbol) {
		// Sends an empty string as custom data; the shorter overloads below fill any missing label
		// and symbol with empty strings the same way.
		AdXConnect.getAdXConnectEventInstance(JTApp.getInstance().getApplicationContext(), eventName, label, symbol, "");
	}

	public static void sendEvent(String eventName, String label) {
		sendEvent(eventName, label, "", "");
	}

	public static void sendEvent(String eventName) {
		sendEvent(eventName, "", "", "");
	}

	public static void sendSignUpEvent(String signUpType) {
		// The label is the user's uid as a string and the third argument the sign-up type, e.g.
		// uid 123 signing up with "Google" sends ("signup", "123", "Google").
		AdXConnect.getAdXConnectEventInstance(JTApp.getInstance().getApplicationContext(), "signup", String.valueOf(User.getInstance().getUid()), signUpType);
	}

	public static void setUserIdParameter() {
		// Logged-out users leave parameter 1 unset, so their extended events go out without a user
		// ID.
		if(User.getInstance().isLoggedIn()) {
			AdXConnect.setEventParameter(1, User.getInstance().getUid());
		}
	}

	public static void sendHomePageEvent() {
		// A simple "Launch" event precedes extended event 0, which carries only the user ID.
		AdXConnect.getAdXConnectEventInstance(JTApp.getInstance().getApplicationContext(), "Launch", "", "");
		AdXConnect.startNewExtendedEvent(JTApp.getInstance().getApplicationContext());
		setUserIdParameter();
		AdXConnect.sendExtendedEvent(0);
	}

	public static void sendSearchEvent(String search) {
		AdXConnect.startNewExtendedEvent(JTApp.getInstance().getApplicationContext());
		setUserIdParameter();
		// The search text goes in parameter 3 of extended event 1.
		AdXConnect.setEventParameter(3, search);
		AdXConnect.sendExtendedEvent(1);
	}

	public static void sendProductViewEvent(String productID) {
		AdXConnect.startNewExtendedEvent(JTApp.getInstance().getApplicationContext());
		setUserIdParameter();
		// The product ID goes in parameter 2 of extended event 2.
		AdXConnect.setEventParameter(2, productID);
		AdXConnect.sendExtendedEvent(2);
	}

	public static void sendListingViewEvent(List<Product> list) {
		AdXConnect.startNewExtendedEvent(JTApp.getInstance().getApplicationContext());
		setUserIdParameter();
		// A null list or null entries are skipped, but event 3 is still sent with just the user
		// ID.
		if(list != null) {
			for(int i = 0; i < list.size(); i++) {
				if(list.get(i) != null) {
					AdXConnect.addProductToList(String.valueOf(list.get(i).id));
				}
			}
		}
		AdXConnect.sendExtendedEvent(3);
	}

	public static void sendViewCartEvent(Cart cart) {
		AdXConnect.startNewExtendedEvent(JTApp.getInstance().getApplicationContext());
		setUserIdParameter();
		// Event 4 is sent even for a null or empty cart, then carrying no products.
		if(!CartHelper.isCartNull(cart) && cart.hasAnyItems()) {
			for(CartItem cartItem : cart.items) {
				AdXConnect.addProductToList(String.valueOf(cartItem.productId));
			}
		}
		AdXConnect.sendExtendedEvent(4);
	}

	public static void sendCompletePurchaseEvent(long orderID, Cart cart) {
		// The order ID is the label and the app's currency code the symbol of a simple "sale"
		// event; the extended event 5 that follows repeats the order ID in parameter 10 and adds
		// each item's ID, price and quantity.
		AdXConnect.getAdXConnectEventInstance(JTApp.getInstance().getApplicationContext(), "sale", String.valueOf(orderID), JTApp.getInstance().getCurrencyCode());
		AdXConnect.startNewExtendedEvent(JTApp.getInstance().getApplicationContext());
		setUserIdParameter();
		AdXConnect.setEventParameter(10, String.valueOf(orderID));
		if(!CartHelper.isCartNull(cart) && cart.hasAnyItems()) {
			for(CartItem cartItem : cart.items) {
				AdXConnect.addProductToList(String.valueOf(cartItem.productId), Double.valueOf(cartItem.price), cartItem.qty);
			}
		}
		AdXConnect.sendExtendedEvent(5);
	}

	public static void sendDeepLinkEvent(final String fullUrl) {
		// The full deep-link URL becomes the label of a "DeepLinkLaunch" event.
		AdXConnect.getAdXConnectEventInstance(JTApp.getInstance().getApplicationContext(), "DeepLinkLaunch", fullUrl, "");
	}

}
