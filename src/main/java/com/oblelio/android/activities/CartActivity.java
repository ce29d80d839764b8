/*
 * Shows the user's shopping cart and starts either a normal checkout or a Google Wallet checkout
 * from it. Cart rows come from the local cart-items content provider through a CursorLoader.
 * Totals, savings and the expiry timer come from a Cart object that updateCart applies. That Cart
 * arrives from the launch intent, saved state, bus events, or a full-cart fetch that persists
 * items through SaveCartItemsTask. Bus events reach the activity only between onResume and
 * onPause, when it is registered. The Wallet path runs: button tap, masked-wallet request,
 * onActivityResult, addNewAddress, then an AddressAddedEvent that opens CheckoutActivity.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.Wallet;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.adapters.CartAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.AddToCartParams;
import com.oblelio.android.api.responses.Cart;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.FullCartResponse;
import com.oblelio.android.db.CartItemsProvider;
import com.oblelio.android.events.AddressAddedEvent;
import com.oblelio.android.events.CartNeedsReAddEvent;
import com.oblelio.android.events.CartTimerExpiredEvent;
import com.oblelio.android.events.CartUpdatedEvent;
import com.oblelio.android.events.CroutonTappedEvent;
import com.oblelio.android.events.FullCartUpdatedEvent;
import com.oblelio.android.events.PullToRefreshCompletedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.SaveCartItemsTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CapitalizingHeaderTransformer;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.GoogleWalletHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import hugo.weaving.DebugLog;

import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class CartActivity extends BaseGoogleWalletActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        OnRefreshListener {

    private static final String TAG = CartActivity.class.getSimpleName();
    /**
     * Intent extra that, when true, makes the activity open the Google Wallet flow by itself as
     * soon as a non-null cart arrives.
     */
    public static final String KEY_INIT_GOOGLE_WALLET_FROM_OTHER_VIEW = "init_google_wallet_from_other_view";
    /**
     * Result code a child activity returns when the cart ran out; onActivityResult then resets the
     * expiry to -1.
     */
    public static final int RESULT_CART_EXPIRED = 2;

    /**
     * Copied from the intent extra in onCreate; also decides the initial payment type.
     */
    private boolean mInitGoogleWalletFromOtherView = false;
    /**
     * Keeps the automatic Wallet launch to at most once per activity instance, even though both
     * cart events check for it.
     */
    private boolean mLaunchedGoogleWalletFromOtherView = false;
    private CartAdapter cartAdapter;
    /**
     * Stops a second fetch from starting while one is running. The fetch's callbacks and onStop
     * clear it.
     */
    private boolean isFetchingCart = false;
    /**
     * Set in onStop when the activity is not visible; onResume then refetches the full cart.
     */
    private boolean isComingFromBackground = false;
    /**
     * setupList runs from onCreate and from every full-cart update, so this keeps the adapter and
     * header from being added twice.
     */
    private boolean isListSetup = false;
    /**
     * True after a masked wallet returns OK. onResume runs before onPostResume, so the refetch is
     * skipped on that resume, and onPostResume then shows the overlay and clears the flag.
     */
    private boolean isGettingGoogleWalletInfo = false;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Keeps the cart-view analytics event to the first full-cart update.
     */
    private boolean isCartViewTracked = false;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_cart);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list, pull-to-refresh and bottom bar are set up before any cart is applied, because
        // updateCart looks up views in the layout.
        super.onCreate(savedInstanceState);
        setupList();
        setupPullToRefresh();
        setupBottomBar();

        // Loader id 0 feeds the cart list from the database; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        if (getIntent() != null) {
            // A non-empty alert message is shown as an error crouton and also triggers a fresh
            // full-cart fetch.
            String genericMessage = getIntent().getStringExtra("generic_alert_message");
            if (!StringHelper.isNullOrEmpty(genericMessage)) {
                showCrouton(genericMessage, CroutonHelper.STYLE_ERROR);
                // fetch a more up-to-date cart
                fetchFullCart();
            }
        }

        // The cart comes from the launch intent the first time and from saved state on recreation;
        // updateCart ignores it unless CartHelper.isCartNull reports false and a currency is set.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                updateCart((Cart) intent.getSerializableExtra("cart"));
            }
        } else {
            updateCart((Cart) savedInstanceState.getSerializable("cart"));
        }

        // Check whether or not to init google wallet flow from other view
        if (getIntent() != null) mInitGoogleWalletFromOtherView = getIntent().getBooleanExtra(KEY_INIT_GOOGLE_WALLET_FROM_OTHER_VIEW, false);

        // Set using google wallet and payment type
        isUsingGoogleWallet = mInitGoogleWalletFromOtherView;
        // "g" when the Wallet flow was requested through the intent, "c" otherwise;
        // isUsingGoogleWallet holds the same choice.
        paymentType = isUsingGoogleWallet ? "g" : "c";

        // Binds the @OnClick handler for the buy-with-Google button.
        ButterKnife.inject(this);

        toggleAllGoogleWalletBranding();
    }

    @Override
    public void onRefreshStarted(View view) {
        fetchFullCart();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        // Refetch only for a logged-in user who is not mid Wallet handoff, and only after
        // returning from the background or when the held cart has expired.
        if (User.getInstance().isLoggedIn() && !isGettingGoogleWalletInfo &&
                (isComingFromBackground || CartHelper.isCartExpired(cart))) {
            fetchFullCart();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (isGettingGoogleWalletInfo) {
            // Avoids posting a second overlay if one is already showing.
            if (!isProgressOverlayVisible()) {
                BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.cart_getting_google_wallet));
            }
            isGettingGoogleWalletInfo = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the fetch guard so a request still in flight when the activity stopped cannot
        // block the fetch on the next resume.
        isFetchingCart = false;
        // determine if we are coming back from background, like after a user leaves
        // the app and comes back, versus some other activity on top was popped.
        if (!isVisible()) {
            isComingFromBackground = true;
        }
    }

    // Do nothing in favor of full cart request which does this.
    @Override
    protected void fetchCartItemCountAndExpiryTime() {
    }

    @Override
    protected void handleSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cart, true, false, savedInstanceState);
    }

    @DebugLog
    private void setupList() {
        if (!isListSetup) {
            isListSetup = true;
            cartAdapter = new CartAdapter(this, null, R.layout.item_cart);
            ListView lstCart = (ListView) findViewById(R.id.lstCart);
            lstCart.setEmptyView(findViewById(R.id.empty));
            // The header row exists only in portrait, which shifts item positions by one there.
            if (isPortrait()) {
                lstCart.addHeaderView(LayoutInflater.from(this).inflate(R.layout.view_cart_header, null, false));
            }
            lstCart.setAdapter(cartAdapter);
            lstCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    // Taps on header rows are ignored; for example, in portrait position 0 is the
                    // header and position 1 is the first cart item.
                    if (position >= ((ListView) parent).getHeaderViewsCount()) {
                        // The adapter stores a ready product-detail intent on each row view under
                        // this tag.
                        Intent intent = (Intent) view.getTag(R.id.cartadapter_intent_product_detail);
                        // If that product screen is already in the task, the activities above it
                        // are closed rather than a new copy being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void setupPullToRefresh() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // A pull on any child starts a refresh that calls onRefreshStarted; the animation stops
        // when a PullToRefreshCompletedEvent reaches handleRefreshCompleted.
        ActionBarPullToRefresh.from(this)
                .options(Options.create()
                        .scrollDistance(.75f)
                        .headerLayout(R.layout.view_pull_to_refresh_header)
                        .headerTransformer(new CapitalizingHeaderTransformer())
                        .build())
                        // Mark All Children as pullable
                .allChildrenArePullable()
                                // Set the OnRefreshListener
                .listener(this)
                                // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);
    }

    private void setupBottomBar() {
        // Built once and reused; each click overwrites its cart extra with the current cart.
        final Intent intent = new Intent(this, CheckoutActivity.class);
        Button btnCheckout = (Button) findViewById(R.id.button_confirm);
        btnCheckout.setText(R.string.cart_go_checkout);
        btnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Timer expiry is checked before expired items, so a cart with both shows only the
                // timer message.
                if (CartHelper.isCartExpired(cart)) {
                    showCrouton(R.string.cart_timer_expired, CroutonHelper.STYLE_ERROR);
                } else if (CartHelper.cartHasExpiredItems(cart)) {
                    showCrouton(R.string.cart_expired_items, CroutonHelper.STYLE_ERROR);
                } else {
                    AnalyticsHelper.trackEvent(CartActivity.this,
                            R.string.event_cart,
                            R.string.event_cart_action_checkout,
                            0,
                            null);
                    AnalyticsHelper.trackCartCheckoutEvent(CartActivity.this, cart);
                    // Request code 1; a RESULT_CART_EXPIRED reply is handled in onActivityResult.
                    startActivityForResult(addTimerExtras(intent.putExtra("cart", cart)),
                            1);
                }
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads every cart row with no filter, ordered by the sort_order column.
        return new CursorLoader(this,
                CartItemsProvider.CartItems.CONTENT_URI,
                CartItemsProvider.CartItems.PROJECTION_CART_LIST,
                null,
                null,
                "sort_order ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cartAdapter.swapCursor(data);
        // The list is made visible once the first cursor arrives.
        setListVisibility(true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        cartAdapter.swapCursor(null);
    }

    @Override
    public void onCartUpdated(CartUpdatedEvent event) {
        // Applies the cart to the views, persists its items so the loader sees them, then rebuilds
        // the options menu.
        Cart cart = event.getCart();
        updateCart(cart);

        // save cart items to db
        new SaveCartItemsTask().execute(cart);
        supportInvalidateOptionsMenu();

        // Check if should auto-launch Google Wallet
        if (mInitGoogleWalletFromOtherView && !mLaunchedGoogleWalletFromOtherView && !CartHelper.isCartNull(cart)) {
            mLaunchedGoogleWalletFromOtherView = true;
            onButtonBuyWithGoogleClick();
        }
    }

    private void updateCart(Cart cart) {
        // Both a usable cart and a known currency are required; otherwise nothing changes,
        // including the held cart.
        if (!CartHelper.isCartNull(cart) && JTApp.getCurrency() != null) { // make sure we have a response
            this.cart = cart;

            TextView txtDeliveryDate = (TextView) findViewById(R.id.txtEstDelivery);
            txtDeliveryDate.setText(getString(R.string.cart_est_delivery, cart.estDelivery));

            // Savings show only when the saved value parses to a number above zero; "0.00" parses
            // to 0 and an unparseable value gives null, so both hide the row.
            Double valSaved = StringHelper.toDoubleSafe(cart.saved);
            boolean showSaved = valSaved != null && valSaved > 0;
            TextView txtSaved = (TextView) findViewById(R.id.txtYouSaved);
            // Portrait uses the longer "you saved" sentence; landscape shows only the formatted
            // amount.
            txtSaved.setText(isPortrait() ? getString(
                    R.string.cart_you_saved_on_order,
                    JTApp.getCurrency().getSymbol(),
                    cart.saved) : getString(
                    R.string.price,
                    JTApp.getCurrency().getSymbol(),
                    cart.saved));

            txtSaved.setVisibility(showSaved ? View.VISIBLE : View.GONE);
            View lblSaved = findViewById(R.id.lblSaved);
            // Some layouts have no savings label, so its absence is tolerated.
            if (lblSaved != null) {
                lblSaved.setVisibility(showSaved ? View.VISIBLE : View.GONE);
            }

            TextView txtAmount = (TextView) findViewById(R.id.txtAmount);
            txtAmount.setText(getString(R.string.price,
                    JTApp.getCurrency().getSymbol(),
                    cart.subtotal));

            Button btnCheckout = (Button) findViewById(R.id.button_confirm);
            // The checkout button looks primary only when CartHelper says the cart can check out;
            // clicks still go through the expiry checks.
            btnCheckout.setBackgroundResource(CartHelper.cartCanCheckout(cart) ?
                    R.drawable.selector_button_primary :
                    R.drawable.selector_button_secondary);

            long expireTime = JTApp.getExpiryTimeMillis(cart.cartExpiration);

            // -2 marks a cart with no items
            if ((cart.qty + cart.expired) == 0) {
                expireTime = -2L;
            }

            setExpiryTime(expireTime);

            // Runs after the views and timer are updated, and only for an accepted cart.
            saveCartInfo(cart);

            // Clear crouton stack for this activity as a new cart has just come in
            Crouton.clearCroutonsForActivity(this);
        }
    }

    @Subscribe
    public void handleRefreshCompleted(PullToRefreshCompletedEvent event) {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    @Override
    public void onCartTimerExpired(CartTimerExpiredEvent event) {
        // Our cart has expired, update the cart to reflect this change
        cart.cartExpiration = null;
        // updateCart recomputes the expiry from the cleared value and redraws the rest of the
        // cart.
        updateCart(cart);
    }

    protected String getOptionId(CheckoutActivity.CheckoutOption option) {
        // Null-tolerant: a missing option gives a null id.
        return option != null ? option.getId() : null;
    }

    @Subscribe
    public void onCartNeedsReAddEvent(CartNeedsReAddEvent event) {
        // The referrer extra is written to the intent before the add-to-cart params are built.
        getIntent().putExtra("referrer_object_type", "sale");
        final AddToCartParams params = getAddToCartParams(event.saleId, event.sku, event.qty);
        params.unit = "re-add";
        reAddToCart(params);
    }

    @DebugLog
    private void reAddToCart(final AddToCartParams params) {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                // The overlay is posted inside the runnable, so it appears only when the request
                // itself starts.
                BusProvider.getInstance().post(
                        new ShowProgressOverlayEvent(R.string.cart_readding_item));
                JTApp.getInstance().getObleLioSecureApi().addToCart(
                        params,
                        new ApiCallback<CartResponse>() {

                            @Override
                            public void onSuccess(CartResponse apiResponse, Response response) {
                                // call success crouton before posting the event to update the cart
                                BusProvider.getInstance().post(new ShowCroutonEvent(R.string.cart_item_readded, CroutonHelper.STYLE_INFO));
                                // The returned cart is applied through the bus, which reaches
                                // onCartUpdated.
                                BusProvider.getInstance().post(new CartUpdatedEvent(apiResponse.cart));
                            }

                            @Override
                            public void onFailure(CartResponse apiResponse, RetrofitError re) {
                                showErrorCrouton(apiResponse);
                            }
                        });
            }
        });
    }

    protected void fetchFullCart() {
        // Only one full-cart request runs at a time; a second call while one is pending does
        // nothing.
        if (!isFetchingCart) {
            isFetchingCart = true;
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    // Both a spinner and, unless one is already up, an overlay are shown while the
                    // request runs.
                    BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
                    if (!isProgressOverlayVisible()) {
                        BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.cart_getting_info));
                    }
                    String userAccessToken = User.getInstance().getUserAccessToken();
                    ApiCallback<FullCartResponse> callback = new ApiCallback<FullCartResponse>() {
                        @Override
                        public void onSuccess(FullCartResponse apiResponse, Response response) {
                            // The currency is stored before the event is posted because updateCart
                            // ignores carts while no currency is set.
                            JTApp.setCurrency(apiResponse.currency);
                            isFetchingCart = false;
                            // Save the full cart to the db
                            new SaveCartItemsTask().execute(apiResponse.cart);
                            BusProvider.getInstance().post(new FullCartUpdatedEvent(apiResponse));
                        }

                        @Override
                        public void onFailure(FullCartResponse apiResponse, RetrofitError re) {
                            showErrorCrouton(apiResponse);
                            // On failure the spinner is hidden and the pull-to-refresh animation
                            // is stopped, since no update event follows.
                            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
                            BusProvider.getInstance().post(new PullToRefreshCompletedEvent());
                            isFetchingCart = false;
                        }

                        @Override
                        protected boolean shouldDismissProgressIndicatorOnSuccess() {
                            // The overlay stays up after success; onFullCartUpdated hides it once
                            // the cart has been applied.
                            return false;
                        }
                    };
                    // Only the user token and the current payment method type are passed; the
                    // other three arguments are null.
                    getSecureApi().fetchFullCart(userAccessToken, null, null, null, getPaymentMethodType(), callback);

                }
            });
        }
    }

    @Subscribe
    public void onFullCartUpdated(FullCartUpdatedEvent event) {
        // Ensures the list exists; after the first call this does nothing.
        setupList();
        Cart cart = event.getCart();
        updateCart(cart);
        supportInvalidateOptionsMenu();

        // Shipping addresses and methods from the response replace the inherited fields used later
        // in checkout.
        addressList = event.getShippingAddresses();
        shippingMethods = event.getShippingMethods();

        hideProgressOverlay();

        // Check if should auto-launch Google Wallet
        if (mInitGoogleWalletFromOtherView && !mLaunchedGoogleWalletFromOtherView && !CartHelper.isCartNull(cart)) {
            mLaunchedGoogleWalletFromOtherView = true;
            onButtonBuyWithGoogleClick();
        }

        // tracking only once
        if (!isCartViewTracked) {
            AnalyticsHelper.trackCartView(cart);
            isCartViewTracked = true;
        }
    }

    @OnClick(R.id.button_buy_with_google_bottom)
    public void onButtonBuyWithGoogleClick() {
        // Same expiry checks as the checkout button, in the same order.
        if (CartHelper.isCartExpired(cart)) {
            showCrouton(R.string.cart_timer_expired, CroutonHelper.STYLE_ERROR);
        } else if (CartHelper.cartHasExpiredItems(cart)) {
            showCrouton(R.string.cart_expired_items, CroutonHelper.STYLE_ERROR);
        } else {
            // Any earlier masked wallet is dropped; a new one is stored only when the request
            // returns OK.
            mMaskedWallet = null;
            GoogleWalletHelper.startMaskedWalletTransaction(
                    mGoogleWalletClient,
                    GoogleWalletHelper.createMaskedWalletRequest(cart));
            AnalyticsHelper.trackEvent(this,
                    R.string.event_gw_cart,
                    R.string.event_gw_buy_with_google_wallet,
                    R.string.event_gw_tapped,
                    null);
            AnalyticsHelper.trackCartCheckoutEvent(this, cart);
        }
    }

    @Subscribe
    public void onCroutonTapped(CroutonTappedEvent event) {
        if (event.getRequestCode() == 100) {
            Crouton.clearCroutonsForActivity(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancellation is tracked as a Wallet cancel, whatever the request code.
        if (resultCode == RESULT_CANCELED) {
            AnalyticsHelper.trackEvent(this,
                    R.string.event_gw_cart,
                    R.string.event_gw_buy_with_google_wallet,
                    R.string.event_gw_cancelled,
                    null);
            AnalyticsHelper.trackCartCheckoutEvent(this, cart);
        } else if (resultCode == RESULT_CART_EXPIRED) {
            // A checkout that reports an expired cart resets the timer to -1.
            setExpiryTime(-1L);
        } else {
            switch (requestCode) {
                case GoogleWalletHelper.REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
                    handleGoogleWalletMaskedWallet(resultCode, data);
                    break;
                case GoogleWalletHelper.REQUEST_CODE_RESOLVE_PRE_AUTH:
                    handleGoogleWalletPreAuth(resultCode, data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    private void handleGoogleWalletMaskedWallet(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                // On success the masked wallet is kept and address creation starts; the flow
                // continues in onGoogleWalletAddressAdded.
                mMaskedWallet = (MaskedWallet) data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                // Tells onResume to skip its refetch and onPostResume to show the Wallet overlay.
                isGettingGoogleWalletInfo = true;
                addNewAddress();
                break;
            default:
                int errorCode = -1;
                // Without result data the error code stays -1.
                if (data != null) errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
                mMaskedWallet = null;
                handleGoogleWalletError(errorCode);
                break;
        }
    }

    private void handleGoogleWalletPreAuth(int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                // Only an OK result updates the pre-authorization flag; other result codes leave
                // it unchanged.
                mIsPreAuthed = data.getBooleanExtra("com.google.android.gm.wallet.EXTRA_IS_USER_PREAUTHORIZED", false);
                break;
        }
    }

    @Subscribe
    public void onGoogleWalletAddressAdded(AddressAddedEvent event) {
        // A new address with no network error opens Wallet checkout, carrying the cart, the Wallet
        // cart built from it, the masked wallet and the timer extras.
        if (event.getAddress() != null && event.getRetrofitError() == null) {
            AnalyticsHelper.trackEvent(this,
                    R.string.event_gw_cart,
                    R.string.event_gw_buy_with_google_wallet,
                    R.string.event_gw_successful,
                    null);
            AnalyticsHelper.trackCartCheckoutEvent(this, cart);
            Intent intent = new Intent(this, CheckoutActivity.class);
            intent.putExtra("IS_GOOGLE_WALLET_CHECKOUT", true);
            intent.putExtra("MASKED_WALLET_CART", GoogleWalletHelper.buildCart(cart));
            intent.putExtra("EXTRA_MASKED_WALLET", mMaskedWallet);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(addTimerExtras(intent.putExtra("cart", cart)));
            hideProgressOverlay();
        } else {
            // On failure the event action is built from the error message reduced to alphanumeric
            // characters.
            AnalyticsHelper.trackEvent(this,
                    getString(R.string.event_gw_cart),
                    "Failed_" + StringHelper.toAlphaNumeric(event.getRetrofitError().getMessage()),
                    getString(R.string.event_gw_successful),
                    null);
            AnalyticsHelper.trackCartCheckoutEvent(this, cart);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // When the Wallet client connects, a pre-authorization check starts; its answer comes back
        // through onActivityResult to handleGoogleWalletPreAuth.
        Wallet.checkForPreAuthorization(
                mGoogleWalletClient,
                GoogleWalletHelper.REQUEST_CODE_RESOLVE_PRE_AUTH);
    }

    private void setListVisibility(boolean visible) {
        // Called only with true, once the first cursor has loaded.
        findViewById(R.id.lstCart).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
