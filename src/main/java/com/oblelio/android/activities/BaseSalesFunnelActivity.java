/*
 * Shared behaviour for screens along the sale, product and checkout flow: view analytics, cart
 * fetching, cart badge drawing, cart expiry alarms and add-to-cart parameters. On resume,
 * logged-in users get a quiet cart fetch whose result is posted on the bus as a CartUpdatedEvent.
 * onCartUpdated takes such an event, stores the cart on the application object, reschedules the
 * expiry alarm, and refreshes the cart label and options menu. The referrer helpers combine
 * deep-link state, an intent extra and the saleId/categoryId fields into the parameters built for
 * adding an item to the cart.
 */
package com.oblelio.android.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdView;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.AddToCartParams;
import com.oblelio.android.api.params.AddToCartParamsBuilder;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.Product;
import com.oblelio.android.events.CartUpdatedEvent;
import com.oblelio.android.events.CurrencySavedEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.CustomFontHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.TextDrawable;

import hugo.weaving.DebugLog;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base class for activities in the sale -> product -> checkout sales funnel.
 */
public abstract class BaseSalesFunnelActivity extends BaseObleLioActivity {

    /**
     * Fixed values passed to AddToCartParamsBuilder by getAddToCartParams; the orientation pair is
     * chosen by isPortrait().
     */
    public static final String CART_SOURCE = "android";
    public static final String CART_OBJECT_TYPE = "product";
    public static final int CART_SHOP_ID = 1;
    public static final String CART_DEVICE_ORIENTATION_PORTRAIT = "portrait";
    public static final String CART_DEVICE_ORIENTATION_LANDSCAPE = "landscape";
    public static final String CART_REFERRER_OBJECT_TYPE_CATEGORY = "category";
    public static final String CART_REFERRER_OBJECT_TYPE_SALE = "sale";
    public static final String CART_REFERRER_OBJECT_TYPE_SEARCH = "search";
    public static final String CART_REFERRER_OBJECT_TYPE_DEEPLINK = "deeplink";
    public static final String CART_REFERRER_OBJECT_TYPE_DEFAULT = CART_REFERRER_OBJECT_TYPE_SALE;

    /**
     * Intent extra key that getReferrerObjectType reads when the activity was not opened from a
     * deep link.
     */
    public static final String KEY_REFERRER_OBJECT_TYPE = "referrer_object_type";

    /** Request code for logging in before viewing the cart */
    private static final int REQUEST_CODE_VIEW_CART_AUTH = 100;

    /**
     * Stays null in this class unless a subclass assigns it; updateCartCount then skips the
     * visibility change but still invalidates the menu.
     */
    protected TextView txtTimeRem;
    protected Product product;
    protected Cart cart;
    protected String searchQuery;
    protected int type;
    protected String productName;
    // If greater than 0, use this productId to track views
    protected long productId = -1;
    // If greater than 0, use this saleId to track views
    protected long saleId = -1;
    // If greater than 0, use this categoryId to track views
    protected long categoryId = -1;
    /**
     * When true, trackView reports nothing.
     */
    protected boolean hasTrackedView = false;
    protected String estDelivery;

    /**
     * Built on first use by getCartIconPaint and reused for every badge drawn afterwards.
     */
    private Paint cartIconPaint;

    protected int[] adEnabledTypes = new int[]{0, 1, 2};
    protected AdView adView;
    /**
     * Inputs to getPaymentMethodTypeResourceId: the wallet flag takes precedence, then paymentType
     * is compared against the PayPal string.
     */
    protected boolean isUsingGoogleWallet = false;
    protected String paymentType = "c";

    @Override
    public void onResume() {
        super.onResume();

        // The cart request needs the user's access token, so no fetch is made for logged-out
        // users.
        if (User.getInstance().isLoggedIn()) {
            fetchCartItemCountAndExpiryTime();
        }
    }

    @Override
    protected void setActionBarTitle(CharSequence title) {
        // The title argument is ignored; the action bar shows the logo instead.
        showActionBarLogo();
    }

    /**
     * Report the view to analytics
     */
    @Override
    protected void trackView() {
        // Only one id is reported, in the order product, sale, category; the -1 defaults fail the
        // > 0 tests. For example, productId -1 and saleId 42 report the sale id type with 42.
        if (!hasTrackedView) {
            if (productId > 0) {
                AnalyticsHelper.trackViewWithScreenId(this, getScreenName(), getScreenType(),
                        getString(R.string.screen_id_type_product), productId);
            } else if (saleId > 0) {
                AnalyticsHelper.trackViewWithScreenId(this, getScreenName(), getScreenType(),
                        getString(R.string.screen_id_type_sale), saleId);
            } else if (categoryId > 0) {
                AnalyticsHelper.trackViewWithScreenId(this, getScreenName(), getScreenType(),
                        getString(R.string.screen_id_type_category), categoryId);
            } else {
                AnalyticsHelper.trackView(this, getScreenName(), getScreenType());
            }
        }
    }

    /**
     * With the wallet flag off and paymentType equal to the PayPal string, the PayPal resource is
     * kept. A null or any other value maps to the default type.
     */
    protected int getPaymentMethodTypeResourceId() {
        int paymentMethodTypeResourceId = R.string.checkout_payment_method_type_paypal;
        if (this.isUsingGoogleWallet) {
            paymentMethodTypeResourceId = R.string.checkout_payment_method_type_google;
        } else if (this.paymentType == null ||
                !this.paymentType.equals(getString(R.string.checkout_payment_method_type_paypal))) {
            paymentMethodTypeResourceId = R.string.checkout_payment_method_type_default;
        }
        return paymentMethodTypeResourceId;
    }

    protected String getPaymentMethodType() {
        return getString(getPaymentMethodTypeResourceId());
    }

    /**
     * Fetch the number of items in the cart
     */
    protected void fetchCartItemCountAndExpiryTime() {
        // Passing a null shipping method makes the two-argument overload take the shorter
        // fetchCart call.
        fetchCartItemCountAndExpiryTime(null, null);
    }

    protected void fetchCartItemCountAndExpiryTime(final String addressId,
                                                   final String shippingMethod) {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                ApiCallback<CartResponse> callback = new ApiCallback<CartResponse>() {
                    @Override
                    public void onSuccess(CartResponse apiResponse, Response response) {
                        Cart cart = apiResponse.cart;
                        if (cart != null) {
                            // Shipping exclusions arrive beside the cart in the response wrapper,
                            // so they are copied onto the cart before it is broadcast.
                            cart.shippingExclusions = apiResponse.shippingExclusions;
                        }
                        // Only carts that CartHelper does not treat as null are broadcast; a
                        // failed check leaves the stored cart info unchanged.
                        if (!CartHelper.isCartNull(cart)) {
                            BusProvider.getInstance().post(new CartUpdatedEvent(cart));
                        }
                    }

                    @Override
                    public void onFailure(CartResponse apiResponse, RetrofitError re) {
                        // This failed quietly. No error handling/messaging required.
                    }

                    @Override
                    protected boolean shouldDismissProgressIndicatorOnSuccess() {
                        // Success leaves the progress indicator as it is.
                        return false;
                    }
                };

                // Without a shipping method the address id is not sent either, even if one was
                // given.
                if (shippingMethod == null) {
                    getSecureApi().fetchCart(
                            User.getInstance().getUserAccessToken(),
                            getPaymentMethodType(), callback);
                } else {
                    getSecureApi().fetchCart(
                            User.getInstance().getUserAccessToken(),
                            addressId, shippingMethod, getPaymentMethodType(), callback);
                }
            }
        });
    }

    /**
     * saveCartInfo runs first, so the stored cart info and the expiry alarm are updated before the
     * count label and menu are redrawn from them.
     */
    public void onCartUpdated(CartUpdatedEvent event) {
        saveCartInfo(event.getCart());
        CartHelper.getCartItemCount(event.getCart());
        updateCartCount();
        supportInvalidateOptionsMenu();
    }

    protected void saveCartInfo(Cart cart) {
        // When the timer applies, the cart's expiration is converted to milliseconds and an alarm
        // is set. Otherwise the stored info is reset to zero items with the unknown expiry -2, and
        // the alarm is cancelled.
        if (CartHelper.shouldShowCartTimer(cart)) {
            long expiryTime = JTApp.getExpiryTimeMillis(cart.cartExpiration);
            JTApp.getInstance().setCartInfo(cart);
            scheduleCartExpiryAlarm(expiryTime);
        } else {
            JTApp.getInstance().setCartInfo(0, -2L, false);
            scheduleCartExpiryAlarm(-2L);
        }
    }

    protected void scheduleCartExpiryAlarm(long expiryTime) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getCartExpiryPendingIntent(this);
        // Cancelling first keeps at most one pending expiry alarm. Every caller builds an equal
        // PendingIntent, so this also clears an alarm set by another activity.
        am.cancel(pi);
        // -2 means the expiry time is unknown, so no alarm is set
        if (expiryTime != -2L) {
            am.set(AlarmManager.RTC_WAKEUP, expiryTime, pi);
        }
    }

    /**
     * Use the action filter for the Android global broadcaster to make sure
     * that any activity can receive the cart timer expired event
     * regardless of which activity has the alarm.
     */
    public static PendingIntent getCartExpiryPendingIntent(Context context) {
        // The action and request code are the same for every caller, so getBroadcast returns
        // matching intents from any activity, which cancel and set rely on.
        Intent intent = new Intent(BaseTimerActivity.ACTION_CART_TIMER_EXPIRED);
        PendingIntent pi = PendingIntent.getBroadcast(context,
                BaseTimerActivity.REQUEST_CODE_CART_TIMER_EXPIRED, intent, 0);
        return pi;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The splash screen was started for login by viewCart; only a successful result
            // reopens the cart, and a cancelled login does nothing.
            case REQUEST_CODE_VIEW_CART_AUTH:
                // Conditionally show cart activity
                if (resultCode == RESULT_OK) {
                    viewCart();
                }
                break;
            case 1027:
                // Success is shown only when the native dialog completed and its gesture was
                // "post"; a cancelled dialog or null data shows nothing.
                if (data != null &&
                        FacebookDialog.getNativeDialogDidComplete(data.getExtras()) &&
                        "post".equals(FacebookDialog.getNativeDialogCompletionGesture(data.getExtras()))) {
                    showCrouton(R.string.invite_facebook_success, CroutonHelper.STYLE_INFO);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Returns a Drawable for the action bar icon view containing the number of items in the cart,
     * or "!" if the cart has expired items.
     * If the user is not logged in or the cart is empty, a normal cart icon is returned.
     */
    protected Drawable getCartActionBarIcon() {
        Resources res = getResources();
        // The count is clamped so the badge shows at most two digits; for example, 150 items
        // display as "99".
        final int numItems = Math.min(CartHelper.getCartItemCount(this), 99);
        final boolean hasExpiredItems = JTApp.getInstance().cartHasExpiredItems();

        // A badge layer is added only for logged-in users with items or expired items. Expired
        // items show "!" in place of the count.
        final boolean showCart = User.getInstance().isLoggedIn() && (numItems > 0 || hasExpiredItems);
        Drawable[] layers = new Drawable[showCart ? 2 : 1];
        layers[0] = res.getDrawable(showCart ? R.drawable.ic_cart_red : R.drawable.ic_cart);

        if (showCart) {
            // Badge text position comes from dimension resources and is passed to TextDrawable as
            // integer offsets.
            int x = (int) res.getDimension(R.dimen.cart_text_x);
            int y = (int) res.getDimension(R.dimen.cart_text_y);
            layers[1] = new TextDrawable(hasExpiredItems ? "!" : Integer.toString(numItems),
                    getCartIconPaint(), x, y);
        }
        return new LayerDrawable(layers);
    }

    private Paint getCartIconPaint() {
        if (cartIconPaint == null) {
            cartIconPaint = new Paint();
            cartIconPaint.setStyle(Paint.Style.FILL);
            cartIconPaint.setTextAlign(Paint.Align.CENTER);
            cartIconPaint.setAntiAlias(true);
            cartIconPaint.setColor(Color.WHITE);
            cartIconPaint.setTextSize(getResources().getDimension(R.dimen.cart_icon_text_size));
            cartIconPaint.setTypeface(CustomFontHelper.getFont(this, getString(R.string.font_fjalla_one)));
        }
        return cartIconPaint;
    }

    protected void onActionCartClick() {
        AnalyticsHelper.trackCartTapped(this);
        viewCart();
    }

    protected void viewCart() {
        // Show updated cart (or redirect to login/signup if not logged in)
        if (User.getInstance().isLoggedIn()) {
            // CLEAR_TOP brings an existing CartActivity in the task to the front and drops the
            // activities above it, instead of stacking a second cart.
            Intent intent = new Intent(this, CartActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // The login result comes back through onActivityResult under
            // REQUEST_CODE_VIEW_CART_AUTH, which then calls viewCart again.
            launchSplashForResult(REQUEST_CODE_VIEW_CART_AUTH, null);
        }
    }

    @DebugLog
    protected AddToCartParams getAddToCartParams(long saleId, String sku, int qty) {
        // A failing version lookup is logged and leaves appVersion null, so no app version is
        // added to the parameters.
        String appVersion = null;
        try {
            appVersion = JTApp.getInstance().getAppVersion(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String objectType = getReferrerObjectType();
        String objectId = getReferrerObjectID();
        String referrerUri = getReferrerURI();
        String deviceString = JTApp.getDeviceName();

        // objectID is always the productId field, while saleID comes from the parameter. Optional
        // fields below are added only when their value is non-empty.
        AddToCartParamsBuilder builder = new AddToCartParamsBuilder()
                .deviceOrientation((isPortrait() ? CART_DEVICE_ORIENTATION_PORTRAIT
                        : CART_DEVICE_ORIENTATION_LANDSCAPE))
                .deviceVersion(Build.VERSION.RELEASE)
                .objectType(CART_OBJECT_TYPE)
                .objectID(productId)
                .qty(qty)
                .saleID(saleId)
                .shopID(CART_SHOP_ID)
                .sku(sku)
                .source(CART_SOURCE);

        // The version is read a second time, with the not-available string as fallback, only if
        // the first lookup gave a non-empty value.
        if (!StringHelper.isNullOrEmpty(appVersion)) {
            builder.appVersion(JTApp.getInstance().getAppVersion(getString(R.string.admin_na)));
        }
        if (!StringHelper.isNullOrEmpty(objectType)) {
            builder.referrerObjectType(objectType);
        }
        if (!StringHelper.isNullOrEmpty(objectId)) {
            builder.referrerObjectID(objectId);
        }
        if (!StringHelper.isNullOrEmpty(referrerUri)) {
            builder.url(referrerUri);
        }
        if (!StringHelper.isNullOrEmpty(deviceString)) {
            builder.deviceString(deviceString);
        }
        return builder.build();
    }

    /**
     * The label is hidden while the drawer is open or when the cart field has no items and the
     * cart is not expired.
     */
    protected void updateCartCount() {
        if (txtTimeRem != null) {
            int numItems;
            boolean isExpired;

            Log.d(TAG, "supportInvalidateOptionsMenu cart items: " + CartHelper.getCartItemCount(cart));
            numItems = Math.min(CartHelper.getCartItemCount(cart), 99);
            isExpired = JTApp.getInstance().isCartExpired();
            final boolean showCart = (numItems > 0 || isExpired);
            txtTimeRem.setVisibility(isDrawerOpen() ||
                    !showCart ? View.GONE : View.VISIBLE);
        }
        // Calls the superclass directly because BaseTimerActivity overrides
        // supportInvalidateOptionsMenu to call this method, and a virtual call here would recurse.
        super.supportInvalidateOptionsMenu();
    }

    protected String getReferrerObjectType() {
        String objectType = null;
        // A deep-link launch overrides any extra; an empty extra is normalised to null.
        if (isLaunchedFromDeepLink) {
            objectType = CART_REFERRER_OBJECT_TYPE_DEEPLINK;
        } else if (getIntent() != null) {
            objectType = getIntent().getStringExtra(KEY_REFERRER_OBJECT_TYPE);
            if (StringHelper.isNullOrEmpty(objectType)) {
                objectType = null;
            }
        }
        return objectType;
    }

    private String getReferrerObjectID() {
        String objectType = getReferrerObjectType();
        String objectId;

        // A category referrer sends categoryId. A search referrer gives an empty string, which
        // getAddToCartParams then leaves out. Any other type, including null, sends saleId; for
        // example, saleId 42 gives "42".
        if (!StringHelper.isNullOrEmpty(objectType) && objectType.equals(CART_REFERRER_OBJECT_TYPE_CATEGORY)) {
            objectId = String.valueOf(categoryId);
        } else if (!StringHelper.isNullOrEmpty(objectType) && objectType.equals(CART_REFERRER_OBJECT_TYPE_SEARCH)) {
            objectId = "";
        } else {
            objectId = String.valueOf(saleId);
        }
        return objectId;
    }

    private String getReferrerURI() {
        String referrerUri = null;
        // Only deep-link launches carry a referrer URI; otherwise null is returned and no URL is
        // added.
        if (isLaunchedFromDeepLink) {
            referrerUri = deeplinkReferringURI;
        }
        return referrerUri;
    }

    /**
     * Only records the tap in analytics.
     */
    protected void onShareClick() {
        AnalyticsHelper.trackShareTapped(this);
    }

    /**
     * Stores the saved currency on the application object.
     */
    protected void onCurrencySavedEvent(CurrencySavedEvent event) {
        JTApp.setCurrency(event.getCurrency());
    }
}
