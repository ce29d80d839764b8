/*
 * Routes each app event to Google Analytics through GAHelper and GATracker, to WeldeTia directly
 * or through WeldeTiaHelper, to FBTracker, to the AdX, ActionX and TriggerMail helpers, and to a
 * server event call in jitrTrackEvent. The lifecycle hooks come in pairs: onStart with onStop for
 * activities that GAHelper auto-tracks, and onResume with onPause for WeldeTia sessions. Most
 * track methods resolve string resources into a category, action and label, then pass them through
 * the string trackEvent overload to GAHelper.sendGAEvent and add calls specific to the event.
 * Screen names and types fall back to string resources named after an activity's canonical class
 * name. The app preferences connect methods: init reads the first-launch flag and
 * trackLoginSuccess writes the login method.
 */
package com.oblelio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.BaseObleLioActivity;
import com.oblelio.android.activities.SignupActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.EventTrackingParams;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartItem;
import com.oblelio.android.api.responses.Product;
import com.oblelio.android.api.responses.User;
import com.weldetia.android.sdk.WeldeTia;
import com.xtify.sdk.api.XtifySDK;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static entry point that fans each app event out to the analytics back ends (Google Analytics,
 * WeldeTia, Facebook and the helper wrappers). It keeps no state of its own and cannot be
 * instantiated.
 */
public class AnalyticsHelper {

    // no instantiate
    private AnalyticsHelper() {
    }

    /**
     * The ActionX session is started only when none exists yet, so calling init again does not
     * open a second one.
     */
    public static void init(Context context) {
        GAHelper.setSource(context);
        GAHelper.init(context);
        if (!ActionXHelper.hasUserSession()) {
            ActionXHelper.startSession();
        }
        // The app_first_launch preference defaults to false when it was never written, and the
        // value is passed to AdXHelper.connect.
        boolean isAppFirstLaunched = JTApp.getInstance().getAppPrefs().getBoolean("app_first_launch", false);
        AdXHelper.connect(isAppFirstLaunched, 1);
    }

    /**
     * Auto-tracked activities get their screen name and screen-type dimension set on the app
     * tracker before reportActivityStart, so both are already in place when the start is reported.
     * Other activities send a manual view, and only when shouldTrackView is true.
     */
    public static void onStart(Activity activity, Object className, String screenName, String screenType, boolean shouldTrackView) {
        if (GAHelper.shouldAutoTrackActivity(className)) {
            GAHelper.getAppTracker(activity).setScreenName(screenName);
            GATracker.getInstance().setCustomDimension(GAHelper.CustomDimensions.DIMEN_SCREEN_TYPE, screenType);
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        } else {
            if (shouldTrackView) {
                trackView(activity, screenName, screenType);
            }
        }
    }

    /**
     * Uses the same check as onStart, so reportActivityStop runs only for activities whose start
     * went through reportActivityStart.
     */
    public static void onStop(Activity activity, Object className) {
        if (GAHelper.shouldAutoTrackActivity(className)) {
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }
    }

    /**
     * Pair with onPause. WeldeTia logging is switched off on every resume, before the session
     * starts.
     */
    public static void onResume(Activity activity) {
        WeldeTia.setLoggingEnabled(false);
        WeldeTia.startSession(activity);
    }

    public static void onPause(Activity activity) {
        WeldeTia.endSession(activity);
    }

    public static void trackAppOpenedOrActivated() {
        FBTracker.logAppLaunch();
        ActionXHelper.appOpenedOrActivated();
        AdXHelper.sendEvent("Sales Page");
        AdXHelper.sendHomePageEvent();
    }

    /**
     * The AdX signup page event needs the activity's exact class to be SignupActivity. A subclass
     * does not match, because equals compares the classes themselves.
     */
    public static void trackView(Activity activity, String screenName, String screenType) {
        GAHelper.sendViewWithDimension(activity, screenName, screenType);
        if (activity.getClass().equals(SignupActivity.class)) {
            AdXHelper.sendEvent("Signup Page");
        }
    }

    public static void trackViewWithScreenId(Context context, String screenName, String screenType, String idType, long screenId) {
        // An id of zero or below, or exactly Long.MAX_VALUE, counts as absent and sends a plain
        // view. For example, screenId 0 sends only the name and type, while screenId 42 adds the
        // screen id dimension built from the format string with idType and 42.
        if (screenId <= 0 || screenId >= Long.MAX_VALUE) {
            GAHelper.sendViewWithDimension(context, screenName, screenType);
        } else {
            GAHelper.sendCustomViewWithDimension(context, screenName, screenType,
                    GAHelper.CustomDimensions.DIMEN_SCREEN_ID.ordinal(),
                    context.getString(R.string.screen_id_dimension_format, idType, screenId));
        }
    }

    public static void trackProductsListingView(Activity activity, String screenType, List<Product> productsList){
        // Sales and shops screen types are both reported as Sale View, and the department type as
        // Category View. Any other type sends only the listing event, and a null screenType throws
        // on equals.
        if(screenType.equals(activity.getString(R.string.custom_dimen_type_sales))){
            AdXHelper.sendEvent("Sale View");
        } else if (screenType.equals(activity.getString(R.string.custom_dimen_type_shops))) {
            AdXHelper.sendEvent("Sale View");
        } else if (screenType.equals(activity.getString(R.string.custom_dimen_type_deparment))) {
            AdXHelper.sendEvent("Category View");
        }
        AdXHelper.sendListingViewEvent(productsList);
    }

    public static void trackSaleOrCategoryView(Activity activity, long saleId, long categoryId ) {
        // -1 marks an absent id. A sale id wins when both ids are set, and nothing is sent when
        // both are -1.
        if (saleId != -1) {
            WeldeTiaHelper.sendViewedSaleEvent(activity, saleId);
        } else if(categoryId != -1) {
            WeldeTiaHelper.sendViewedCategoryEvent(activity, categoryId);
        }
    }

    /**
     * A resource id of 0 stands for an absent part and becomes null. For example,
     * trackInitiateCheckout passes label 0, so its event goes out with a null label.
     */
    public static void trackEvent(Context context, int category, int action, int label, Long value) {
        String categoryRID = null;
        String actionRID = null;
        String labelRID = null;

        if (category != 0) {
            categoryRID = context.getString(category);
        }
        if (action != 0) {
            actionRID = context.getString(action);
        }
        if (label != 0) {
            labelRID = context.getString(label);
        }
        trackEvent(context, categoryRID, actionRID, labelRID, value);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        trackEvent(context, category, action, label, null);
    }

    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        GAHelper.sendGAEvent(context, category, action, label, value);
    }

    public static void trackSocial(Context context, String action, String network, String target) {
        GAHelper.sendSocialEvent(context, action, network, target);
    }

    /**
     * Stores the first-open date in GAHelper, then sends the download event to the server through
     * jitrTrackEvent.
     */
    public static void firstOpen(Context context) {
        GAHelper.setFirstOpenDate(context);
        jitrTrackEvent(context.getString(R.string.jitr_event_download));
    }

    /**
     * Every method other than LOGIN, FACEBOOK and GOOGLE counts as an email signup. LOGIN sends
     * only the GA event, with no WeldeTia signup event. A null option throws from the switch.
     */
    public static void trackSplashScreenEvent(Activity activity, LoginSignupHelper.Method splashScreenOption) {
        String screenAction;
        switch (splashScreenOption) {
            case LOGIN:
                screenAction = activity.getString(R.string.event_splash_action_log_in);
                break;
            case FACEBOOK:
                screenAction = activity.getString(R.string.event_splash_action_facebook);
                WeldeTiaHelper.sendSignupViaFacebookEvent(activity);
                break;
            case GOOGLE:
                screenAction = activity.getString(R.string.event_splash_action_google);
                WeldeTiaHelper.sendSignupViaGooglePlusEvent(activity);
                break;
            default:
                screenAction = activity.getString(R.string.event_splash_action_email);
                WeldeTiaHelper.sendSignupViaEmailEvent(activity);
                break;
        }
        trackEvent(activity, activity.getString(R.string.event_splash), screenAction, null, null);
    }

    /**
     * There is no LOGIN case, so LOGIN and every method other than FACEBOOK and GOOGLE is reported
     * as email. A null option throws from the switch.
     */
    public static void trackLoginTapped(Activity activity, LoginSignupHelper.Method loginOption) {
        String screenAction;
        switch (loginOption) {
            case FACEBOOK:
                screenAction = activity.getString(R.string.event_splash_action_facebook);
                WeldeTiaHelper.sendLoginViaFacebookEvent(activity);
                break;
            case GOOGLE:
                screenAction = activity.getString(R.string.event_splash_action_google);
                WeldeTiaHelper.sendLoginViaGooglePlusEvent(activity);
                break;
            default:
                screenAction = activity.getString(R.string.event_splash_action_email);
                WeldeTiaHelper.sendLoginViaEmailEvent(activity);
                break;
        }
        trackEvent(activity, activity.getString(R.string.event_splash), screenAction, null, null);
    }

    /**
     * Every method other than FACEBOOK and GOOGLE, LOGIN included, is reported as email. The
     * chosen dimension string feeds the GA label and is also saved to preferences.
     */
    public static void trackLoginSuccess(Context context, LoginSignupHelper.Method option) {
        String label, dimenLogin;
        switch (option) {
            case FACEBOOK:
                label = context.getString(R.string.event_login_label_facebook);
                dimenLogin = context.getString(R.string.custom_dimen_login_facebook);
                AdXHelper.sendEvent("Email Signin", "Facebook");
                break;
            case GOOGLE:
                label = context.getString(R.string.event_login_label_google);
                dimenLogin = context.getString(R.string.custom_dimen_login_google);
                AdXHelper.sendEvent("Email Signin", "Google");
                break;
            default:
                label = context.getString(R.string.event_login_label_login);
                dimenLogin = context.getString(R.string.custom_dimen_login_email);
                AdXHelper.sendEvent("Email Signin", "Email");
                break;
        }
        trackEvent(context, context.getString(R.string.event_login), context.getString(R.string.event_login_action_success), label, null);

        if (dimenLogin != null) {
            // commit writes the preference synchronously, so loggedInUsing holds the latest login
            // method as soon as this returns.
            JTApp.getInstance().getAppPrefs().edit().putString("loggedInUsing", dimenLogin).commit();
        }
    }

    /**
     * The locale view uses the application context and the app's country code as the dimension
     * value. The passed context is only used to resolve the server event name.
     */
    public static void trackLoginComplete(Context context, User currentUser, String screenName, String screenType) {
        GAHelper.sendCustomViewWithDimension(JTApp.getInstance().getApplicationContext(), screenName, screenType,
                GAHelper.CustomDimensions.DIMEN_LOCALE.ordinal(),
                JTApp.getInstance().getCountryCode());
        TriggerMailHelper.trackIdentify(currentUser);
        ActionXHelper.userLogin();
        jitrTrackEvent(context.getString(R.string.jitr_event_login));
    }

    /**
     * The method string goes into the GA action slot and the success string into the label, and
     * AdX gets the method name as its signup event.
     */
    public static void trackSignUpSuccess(Context context, LoginSignupHelper.Method option) {
        String label;
        switch (option) {
            case FACEBOOK:
                label = context.getString(R.string.event_signup_action_facebook);
                AdXHelper.sendSignUpEvent("Facebook");
                break;
            case GOOGLE:
                label = context.getString(R.string.event_signup_action_google);
                AdXHelper.sendSignUpEvent("Google");
                break;
            default:
                label = context.getString(R.string.event_signup_action_email);
                AdXHelper.sendSignUpEvent("Email");
                break;
        }
        trackEvent(context, context.getString(R.string.event_signup), label, context.getString(R.string.event_signup_label_success), null);
    }

    /**
     * Screen name and type come from the activity first and from class-named resources second, so
     * either one can be null when neither source has a value.
     */
    public static void trackSignUpComplete(BaseObleLioActivity activity, String method) {
        GAHelper.setSignUpDate(activity);
        GAHelper.sendCustomViewWithDimension(JTApp.getInstance().getApplicationContext(), getScreenName(activity), getScreenType(activity),
                GAHelper.CustomDimensions.DIMEN_LOCALE.ordinal(), JTApp.getInstance().getCountryCode());
        FBTracker.logRegistrationCompleted(method);
    }

    public static void trackBuyerStatus(BaseObleLioActivity activity) {
        GAHelper.sendCustomViewWithDimension(activity, getScreenName(activity), getScreenType(activity),
                GAHelper.CustomDimensions.DIMEN_BUYER_STATUS.ordinal(), activity.getString(R.string.event_login_label_buyer_status));
    }

    public static void trackUserLogOut() {
        ActionXHelper.userLogout();
    }

    /**
     * The fully qualified model User singleton is used here because the imported User is the API
     * response type.
     */
    public static void trackUserEmailUnsubscribe() {
        AdXHelper.sendEvent("Email Unsubscribe with User ID", com.oblelio.android.model.User.getInstance().getEmail());
    }

    /**
     * mode picks the category: 0 sales, 1 shop, 2 style, 3 search, and any other value leaves it
     * null. The action is always null and the slider position becomes the value. For example, mode
     * 1 at position 2 sends shop, the sale title and value 2.
     */
    public static void trackSaleTapped(Context context, int mode, String saleTitle, int sliderPos) {
        String category = null;
        Resources resources = JTApp.getInstance().getResources();
        switch (mode) {
            case 0:
                category = resources.getString(R.string.event_sales);
                break;
            case 1:
                category = resources.getString(R.string.event_shop);
                break;
            case 2:
                category = resources.getString(R.string.event_style);
                break;
            case 3:
                category = resources.getString(R.string.event_search);
                break;
        }
        trackEvent(context, category, null, saleTitle, (long) sliderPos);
    }

    /**
     * Only mode 3 sets a category, with a fixed search action and value 0. Every other mode keeps
     * a null category and formats the action from productPos and saleProdCount. For example,
     * product 3 of 20 fills the format with 3 and 20 and sends value 3.
     */
    public static void trackProductTapped(Context context, int mode, String productTitle, int productPos, int saleProdCount) {
        Long value;
        String category = null;
        String action;
        Resources resources = JTApp.getInstance().getResources();
        switch (mode) {
            case 3:
                category = resources.getString(R.string.event_search);
                action = resources.getString(R.string.event_search_product_tapped);
                value = 0L;
                break;
            default:
                action = resources.getString(R.string.event_sales_action, productPos, saleProdCount);
                value = (long) productPos;
                break;
        }
        trackEvent(context, category, action, productTitle, value);
    }

    /**
     * The GA add event is sent even for a null product. The WeldeTia, TriggerMail, ActionX and AdX
     * calls need a product, and AdX receives the product's sale id as a string.
     */
    public static void trackAddToCart(Activity context, Product product, String size) {
        trackEvent(context, R.string.event_product, R.string.event_product_action_add, R.string.event_product_label_add, null);
        if(product != null) {
            WeldeTiaHelper.sendAddToCartEvent(context, product, size);
            TriggerMailHelper.trackAddToCart(product.id);
            ActionXHelper.addToCart(product.id);
            AdXHelper.sendEvent("Add To Cart", String.valueOf(product.saleId));
        }
    }

    public static void trackRemoveFromCart(Context context, long productId) {
        ActionXHelper.removeFromCart(productId);
    }

    public static void trackCartView(Cart cart) {
        AdXHelper.sendEvent("View Cart");
        AdXHelper.sendViewCartEvent(cart);
    }

    public static void trackCartEvent(Activity activity) {
        WeldeTiaHelper.sendShoppingCartEvent(activity);
    }

    public static void trackCartCheckoutEvent(Activity activity, Cart cart) {
        WeldeTiaHelper.sendCheckoutEvent(activity, cart);
    }

    public static void trackGoogleWalletCheckoutTapped(Context context) {
        trackEvent(context, R.string.event_checkout, R.string.event_gw_buy_with_google_wallet, R.string.event_gw_tapped, null);
    }

    public static void trackGoogleWalletCheckoutCancelled(Context context) {
        trackEvent(context, R.string.event_checkout, R.string.event_gw_buy_with_google_wallet, R.string.event_gw_cancelled, null);
    }

    public static void trackInitiateCheckout(Context context, Cart cart) {
        trackEvent(context, R.string.event_checkout, R.string.event_checkout_action_confirm, 0, null);
    }

    public static void trackCompletePurchaseTapped(Activity activity, Cart cart) {
        trackEvent(activity, R.string.event_checkout, R.string.event_checkout_action_complete, R.string.event_checkout_label_tapped, null);
        WeldeTiaHelper.sendPurchaseEvent(activity, cart);
        TriggerMailHelper.trackPurchase(cart);
    }

    public static void trackCheckoutSuccess(Context context, int paymentOptionLabel, Cart cart, long orderId, String paymentType) {
        // The action defaults to complete and becomes purchase success only when the payment label
        // resolves to the same text as the PayPal payment method string. The comparison is on the
        // resolved text, not on resource ids.
        int actionResourceId = R.string.event_checkout_action_complete;
        if (context.getString(paymentOptionLabel).equals(context.getString(R.string.checkout_payment_method_type_paypal))) {
            actionResourceId = R.string.event_checkout_action_purchase_success;
        }

        trackEvent(context, R.string.event_checkout, actionResourceId, paymentOptionLabel, null);
        // Purchase details go out only when CartHelper reports a cart. GA gets one purchase event
        // plus one event per item, and ActionX gets one purchase per item.
        if (!CartHelper.isCartNull(cart)) {
            GAHelper.sendPurchaseEvent(context, cart, orderId);
            FBTracker.logPurchase(cart.total, cart.items.length, orderId);
            for (CartItem item : cart.items) {
                GAHelper.sendPurchaseItemEvent(context, item, orderId);
                ActionXHelper.purchase(item.productId);
            }
            // cart.total is a string. A parse failure is swallowed and the total stays 0.0:
            // "19.99" sends 19.99, and an unparsable value sends 0.0.
            Double total = 0.0;
            try {
                total = Double.parseDouble(cart.total);
            } catch (Exception e) {}
            ActionXHelper.completeCheckout(total);
            // AdX receives the raw total string, the app currency code, and a description built
            // from the user's email, the order id, the subtotal and the payment type.
            AdXHelper.sendEvent("Purchase confirmation", cart.total, JTApp.getCurrency().code, "UserID:" + com.oblelio.android.model.User.getInstance().getEmail() +
                    ",OrderID:" + orderId + ",SaleValue:" + cart.subtotal + "PaymentType:" + paymentType);
            AdXHelper.sendCompletePurchaseEvent(orderId, cart);
        }
    }

    public static void trackCheckoutFailure(Context context) {
        trackEvent(context, R.string.event_checkout, R.string.event_checkout_action_complete, R.string.event_checkout_label_failure, null);
    }

    public static void trackCartTapped(Activity activity) {
        GAHelper.sendGAEvent(activity, R.string.event_actionbar, R.string.event_actionbar_action_cart, 0, null);
        WeldeTiaHelper.sendShoppingCartEvent(activity);
    }

    public static void trackShareTapped(Context context) {
        GAHelper.sendGAEvent(context, R.string.event_actionbar, R.string.event_actionbar_action_share, 0, null);
    }

    /**
     * Nothing is sent for a null product. Otherwise the product id goes to WeldeTia, TriggerMail,
     * ActionX and AdX, and AdX also gets a generic Product View event.
     */
    public static void trackViewProduct(Activity activity, Product product) {
        if(product != null) {
            WeldeTiaHelper.sendViewedProductEvent(activity, product);
            TriggerMailHelper.trackViewedProduct(product.id);
            ActionXHelper.viewProduct(product.id);
            AdXHelper.sendEvent("Product View");
            AdXHelper.sendProductViewEvent( String.valueOf(product.id));
        }
    }

    public static void trackSearch(String searchQuery) {
        AdXHelper.sendSearchEvent(searchQuery);
    }

    /**
     * The GA event and the GAHelper push setting are always sent. The WeldeTia and AdX events are
     * sent only when this is not the first launch, and that branch casts context to Activity, so
     * callers must then pass an Activity or get a ClassCastException.
     */
    public static void setPushNotifications(Context context, boolean status, boolean isAppFirstLaunched) {
        GAHelper.sendGAEvent(context, context.getString(R.string.event_app_notification),
                context.getString(R.string.event_app_notification_push),
                context.getString(status ? R.string.yes : R.string.no), null);
        GAHelper.setPushNotifications(context, status);
        if(!isAppFirstLaunched) {
            WeldeTiaHelper.sendTogglePushNotificationEvent((Activity) context, status);
            AdXHelper.sendEvent("Push On/Off with User ID", com.oblelio.android.model.User.getInstance().getEmail());
        }
    }

    public static void trackDeepLink(String deepLinkUrl) {
        ActionXHelper.deeplink(deepLinkUrl);
        AdXHelper.sendDeepLinkEvent(deepLinkUrl);
    }
    
    public static void setLoginDimens(Context context) {
        GAHelper.setLoginDimens(context);
    }

    /**
     * getIdentifier returns 0 when no string resource is named after the class's canonical name.
     * getString(0) then throws NotFoundException, which is caught, so the method returns null.
     */
    public static String getScreenName(Class<?> clazz) {
        int screenTypeId = JTApp.getInstance().getResources().getIdentifier(clazz.getCanonicalName(), "string", JTApp.getInstance().getPackageName());
        String screenName = null;
        try {
            screenName = JTApp.getInstance().getString(screenTypeId);
        } catch (Resources.NotFoundException e) {}
        return screenName;
    }

    /**
     * The activity's own screen name wins, and the class-named resource is used only when that is
     * null.
     */
    public static String getScreenName(BaseObleLioActivity activity) {
        String screenName = activity.getScreenName();
        if (screenName == null) {
            screenName = getScreenName(activity.getClass());
        }
        return screenName;
    }

    /**
     * Resolved the same way as getScreenName(Class), by a string resource named after the
     * canonical class name, and a missing resource gives null.
     */
    public static String getScreenType(Class<?> clazz) {
        int screenTypeId = JTApp.getInstance().getResources().getIdentifier(clazz.getCanonicalName(), "string", JTApp.getInstance().getPackageName());
        String screenName = null;
        try {
            screenName = JTApp.getInstance().getString(screenTypeId);
        } catch (Resources.NotFoundException e) {}
        return screenName;
    }

    /**
     * Same order as getScreenName: the activity's value first, then the class resource.
     */
    public static String getScreenType(BaseObleLioActivity activity) {
        String screenName = activity.getScreenType();
        if (screenName == null) {
            screenName = getScreenType(activity.getClass());
        }
        return screenName;
    }

    /**
     * The parameters are filled inside the runnable, so the advertising id, the Xtify key and the
     * access token are read when RequestHelper runs it, not when this method is called.
     */
    public static void jitrTrackEvent(final String event) {
        RequestHelper.doClientRequest(new Runnable() {
            @Override
            public void run() {
                EventTrackingParams eventTrackingParams = new EventTrackingParams();
                eventTrackingParams.DeviceID = JTApp.getInstance().getGoogleAID();
                eventTrackingParams.model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
                eventTrackingParams.appID = "android";
                eventTrackingParams.event = event;
                eventTrackingParams.osVersion = Build.VERSION.RELEASE;
                eventTrackingParams.xid = XtifySDK.getXidKey(JTApp.getInstance());
                eventTrackingParams.clientAccessToken = JTApp.getInstance().getClientAccessToken();
                // Both callbacks are empty, so the result of the server call is neither reported
                // nor retried.
                JTApp.getInstance().getObleLioSecureApi().trackEvent(eventTrackingParams, new ApiCallback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse trackEventResponse, Response response) {

                    }

                    @Override
                    public void onFailure(BaseResponse errorResponse, RetrofitError re) {
                    }
                });
            }
        });
    }
}
