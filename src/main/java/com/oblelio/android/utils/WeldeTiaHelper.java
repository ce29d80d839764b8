/*
 * Every public method ends in one of two private sendEvent overloads that call WeldeTia.logEvent
 * with the activity, with or without a parameter map. Parameters are always String-to-String, so
 * numbers such as sale or category ids are converted with String.valueOf. Checkout and purchase
 * share sendSalesFunnelEvent, which sends nothing for an empty cart and packs the cart items into
 * a single JSON string parameter.
 */
package com.oblelio.android.utils;

import android.app.Activity;

import com.google.gson.Gson;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;
import com.oblelio.android.api.responses.Product;
import com.weldetia.android.sdk.WeldeTia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static wrappers that log named events to the WeldeTia SDK for the given activity. The event
 * names and parameter keys are the strings the SDK reports, so changing a constant changes the
 * reported data.
 */
public final class WeldeTiaHelper {
    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private WeldeTiaHelper() {
    }

    private static final String KEY_SIGNUP_EMAIL_EVENT = "SignUp-Email";
    private static final String KEY_SIGNUP_FACEBOOK_EVENT = "SignUp-Facebook";
    private static final String KEY_SIGNUP_GOOGLEPLUS_EVENT = "SignUp-GooglePlus";

    private static final String KEY_LOGIN_EMAIL_EVENT = "Login-Email";
    private static final String KEY_LOGIN_FACEBOOK_EVENT = "Login-Facebook";
    private static final String KEY_LOGIN_GOOGLEPLUS_EVENT = "Login-GooglePlus";

    private static final String KEY_SHOPPINGCART_EVENT = "ShoppingCart";

    private static final String KEY_TOGGLEPUSHNOTIFICATION_EVENT = "PushNotification";
    private static final String KEY_TOGGLEPUSHNOTIFICATION_STATUS = "status";
    private static final String KEY_TOGGLEPUSHNOTIFICATION_ON = "on";
    private static final String KEY_TOGGLEPUSHNOTIFICATION_OFF = "off";

    private static final String KEY_VIEWEDSALE_EVENT = "ViewedSale";
    private static final String KEY_VIEWEDSALE_SALEID = "saleid";

    private static final String KEY_VIEWEDCATEGORY_EVENT = "ViewedCategory";
    private static final String KEY_VIEWEDCATEGORY_CATEGORYID = "categoryid";

    private static final String KEY_VIEWEDPRODUCT_EVENT = "ViewedProduct";
    private static final String KEY_VIEWEDPRODUCT_PRODUCTID = "productid";
    /**
     * Price keys for the product, add-to-cart and sales-funnel events all use the same "price"
     * string.
     */
    private static final String KEY_VIEWEDPRODUCT_PRICE = "price";

    private static final String KEY_ADDTOCART_EVENT = "AddToCart";
    private static final String KEY_ADDTOCART_PRICE = "price";
    private static final String KEY_ADDTOCART_SKU = "sku";

    private static final String KEY_CHECKOUT_EVENT = "Checkout";

    private static final String KEY_PURCHASE_EVENT = "Purchase";

    /**
     * The total parameter is filled from cart.qty in sendSalesFunnelEvent.
     */
    private static final String KEY_SALESFUNNEL_TOTAL = "total";
    private static final String KEY_SALESFUNNEL_ITEMS = "items";
    private static final String KEY_SALESFUNNEL_PRICE = "price";
    private static final String KEY_SALESFUNNEL_SKU = "sku";

    /**
     * Events without parameters use this overload; those with a map use the next one.
     */
    private static void sendEvent(Activity activity, String event) {
        WeldeTia.logEvent(event, activity);
    }

    private static void sendEvent(Activity activity, String event, Map<String, String> params) {
        WeldeTia.logEvent(event, params, activity);
    }

    public static void sendSignupViaEmailEvent(Activity activity) {
        sendEvent(activity, KEY_SIGNUP_EMAIL_EVENT);
    }

    public static void sendSignupViaFacebookEvent(Activity activity) {
        sendEvent(activity, KEY_SIGNUP_FACEBOOK_EVENT);
    }

    public static void sendSignupViaGooglePlusEvent(Activity activity) {
        sendEvent(activity, KEY_SIGNUP_GOOGLEPLUS_EVENT);
    }

    public static void sendLoginViaEmailEvent(Activity activity) {
        sendEvent(activity, KEY_LOGIN_EMAIL_EVENT);
    }

    public static void sendLoginViaFacebookEvent(Activity activity) {
        sendEvent(activity, KEY_LOGIN_FACEBOOK_EVENT);
    }

    public static void sendLoginViaGooglePlusEvent(Activity activity) {
        sendEvent(activity, KEY_LOGIN_GOOGLEPLUS_EVENT);
    }

    public static void sendShoppingCartEvent(Activity activity) {
        sendEvent(activity, KEY_SHOPPINGCART_EVENT);
    }

    /**
     * true is sent as "on" and false as "off", under the "status" key.
     */
    public static void sendTogglePushNotificationEvent(Activity activity, boolean status) {
        Map<String, String> params = new HashMap<>();
        params.put("status", status ? KEY_TOGGLEPUSHNOTIFICATION_ON : KEY_TOGGLEPUSHNOTIFICATION_OFF);
        sendEvent(activity, KEY_TOGGLEPUSHNOTIFICATION_EVENT, params);
    }

    public static void sendViewedSaleEvent(Activity activity, long saleId) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_VIEWEDSALE_SALEID, String.valueOf(saleId));
        sendEvent(activity, KEY_VIEWEDSALE_EVENT, params);
    }

    public static void sendViewedCategoryEvent(Activity activity, long categoryId) {
        Map<String, String> params = new HashMap<>();
        params.put(KEY_VIEWEDCATEGORY_CATEGORYID, String.valueOf(categoryId));
        sendEvent(activity, KEY_VIEWEDCATEGORY_EVENT, params);
    }

    public static void sendViewedProductEvent(Activity activity, Product product) {
        Map<String, String> params = new HashMap<>();
        // product.price is passed through unchanged, and the product id is converted to a string.
        params.put(KEY_VIEWEDPRODUCT_PRICE, product.price);
        params.put(KEY_VIEWEDPRODUCT_PRODUCTID, String.valueOf(product.id));
        sendEvent(activity, KEY_VIEWEDPRODUCT_EVENT, params);
    }

    /**
     * Sends only price and sku; any exception while building or logging is printed and the event
     * is dropped without reaching the caller.
     */
    public static void sendAddToCartEvent(Activity activity, Product product, String sku) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put(KEY_ADDTOCART_PRICE, product.price);
            params.put(KEY_ADDTOCART_SKU, sku);
            sendEvent(activity, KEY_ADDTOCART_EVENT, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a cart of two items, "items" holds a JSON array string of two objects, each with sku
     * and price keys, in the order of cart.items; key order inside each object follows HashMap and
     * is not fixed.
     */
    private static void sendSalesFunnelEvent(Activity activity, String event, Cart cart) {
        Map<String, String> params = new HashMap<>();
        // When CartHelper reports the cart empty, no event is logged at all, not even one without
        // parameters.
        if (!CartHelper.isCartEmpty(cart)) {
            params.put(KEY_SALESFUNNEL_TOTAL, String.valueOf(cart.qty));
            List<Map<String, Object>> trackedItems = new ArrayList<>();
            for (CartItem item : cart.items) {
                Map<String, Object> trackedItem = new HashMap<>();
                trackedItem.put(KEY_SALESFUNNEL_SKU, item.sku);
                trackedItem.put(KEY_SALESFUNNEL_PRICE, item.price);
                trackedItems.add(trackedItem);
            }

            params.put(KEY_SALESFUNNEL_ITEMS, new Gson().toJson(trackedItems));
            sendEvent(activity, event, params);
        }
    }

    /**
     * Checkout and purchase differ only in the event name passed to the shared helper.
     */
    public static void sendCheckoutEvent(Activity activity, Cart cart) {
        sendSalesFunnelEvent(activity, KEY_CHECKOUT_EVENT, cart);
    }

    public static void sendPurchaseEvent(Activity activity, Cart cart) {
        sendSalesFunnelEvent(activity, KEY_PURCHASE_EVENT, cart);
    }
}
