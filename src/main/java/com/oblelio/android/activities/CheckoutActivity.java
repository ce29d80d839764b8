/*
 * Runs the checkout screen, which keeps three selection slots (credit card, shipping address,
 * shipping method) plus an account balance. It refreshes the full cart from the server, renders
 * items and totals, and places the order by saved payment method, PayPal or Google Wallet. Option
 * rows open sub-activities or a popup, and their results come back through onActivityResult into
 * onCheckoutOptionSelected, which usually refetches the cart. The fetched cart arrives as a
 * FullCartUpdatedEvent on the Otto bus, where onFullCartUpdated refills the slots and
 * validateOptions recolors rows and recomputes primaryAction. Bus events reach this activity only
 * between the register in onResume and the unregister in onPause.
 */
package com.oblelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.gms.wallet.Address;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.ProxyCard;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.CheckoutParams;
import com.oblelio.android.api.params.GoogleWalletCheckoutParams;
import com.oblelio.android.api.params.RemoveFromCartParams;
import com.oblelio.android.api.responses.Balance;
import com.oblelio.android.api.responses.CartItem;
import com.oblelio.android.api.responses.CheckoutResponse;
import com.oblelio.android.api.responses.Currency;
import com.oblelio.android.api.responses.FullCartResponse;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.api.responses.ShippingMethod;
import com.oblelio.android.events.AddressAddedEvent;
import com.oblelio.android.events.BalanceEvent;
import com.oblelio.android.events.CartTimerExpiredEvent;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.ExcludedItemsRemovedEvent;
import com.oblelio.android.events.FullCartUpdatedEvent;
import com.oblelio.android.events.PullToRefreshCompletedEvent;
import com.oblelio.android.events.PurchaseCompletedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.ShowProgressOverlayEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.tasks.SaveCartItemsTask;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CartHelper;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.GoogleWalletHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.ScrollingViewHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.SummaryHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CheckoutActivity extends BaseGoogleWalletActivity {

    private static final String TAG = CheckoutActivity.class.getSimpleName();

    /**
     * Serializable so selected options can travel as Intent extras and be stored in the
     * saved-instance Bundle.
     */
    public interface CheckoutOption extends Serializable {
        String getTitle();
        String getId();
    }

    public static final String KEY_EXCLUDED_ITEMS = "excluded_items";
    public static final String KEY_SHIPPING_ADDRESSES = "shipping_addresses";
    public static final String KEY_SELECTED_OPTION = "selected_option";
    public static final String KEY_CREDIT_CARDS = "credit_cards";
    public static final String KEY_SHIPPING_METHODS = "shipping_methods";
    public static final String KEY_PRIMARY_ACTION = "primary_action";
    public static final String KEY_SELECTED_CHECKOUT_OPTIONS = "selected_checkout_options";
    public static final String KEY_ACCOUNT_BALANCE = "account_balance";
    public static final String KEY_IS_CHECKOUT_MODE = "is_checkout_mode";
    public static final String KEY_IS_OPTION_LIST_EMPTY = "is_option_list_empty";

    private static final String TAG_SHIPPING_EXCLUSIONS_DIALOG = "dialog_shipping_exclusions";
    private static final String TAG_ORDER_CONFIRMATION_DIALOG = "dialog_order_confirmation";
    private static final String TAG_SUCCESSFUL_PURCHASE_DIALOG = "dialog_successful_purchase";

    /**
     * These constants double as indexes into selectedCheckoutOptions: card 0, address 1, shipping
     * method 2. PRIMARY_ACTION_COMPLETE_PURCHASE (3) is one past the last slot and means every
     * slot is filled.
     */
    private static final int PRIMARY_ACTION_SELECT_SHIPPING_METHOD = 2;
    private static final int PRIMARY_ACTION_COMPLETE_PURCHASE = 3;

    private static final int OPTION_TYPE_CREDIT_CARD = 0;
    private static final int OPTION_TYPE_ADDRESS = 1;
    /**
     * Used only as a request code and click type; it falls outside the three slots, so
     * setCheckoutOption never stores it.
     */
    private static final int OPTION_TYPE_BALANCE = 10;

    /**
     * Each of these arrays is indexed by slot (0 card, 1 address, 2 shipping method), so their
     * order must match the constants above.
     */
    private static final int[] PRIMARY_TEXT_RES_IDS = new int[]{R.id.txtCreditCardPrimary,
            R.id.txtShippingAddressPrimary, R.id.txtShippingMethodPrimary};
    private static final int[] SELECTED_TEXT_RES_ID = new int[]{R.string.checkout_billing_info,
            R.string.checkout_shipping_info, R.string.checkout_shipping_method};
    private static final int[] UNSELECTED_TEXT_RES_ID = new int[]{R.string.checkout_enter_credit_card,
            R.string.checkout_enter_shipping_address, R.string.checkout_select_shipping_method};
    private static final int[] SECONDARY_TEXT_RES_IDS = new int[]{R.id.txtCreditCardSecondary,
            R.id.txtShippingAddressSecondary, R.id.txtShippingMethodSecondary};
    private static final int[] OPTION_ERROR_MESSAGES = new int[]{R.string.checkout_billing_info_needed,
            R.string.checkout_shipping_info_needed, R.string.checkout_shipping_method_needed};

    /**
     * Chooses the sub-activity for launchOptionList. The shipping method has no entry because it
     * uses a popup instead.
     */
    private static final HashMap<Integer, Class<?>> OPTION_CLASS_MAP;
    static {
        OPTION_CLASS_MAP = new HashMap<Integer, Class<?>>();
        OPTION_CLASS_MAP.put(OPTION_TYPE_CREDIT_CARD, BillingInfoActivity.class);
        OPTION_CLASS_MAP.put(OPTION_TYPE_ADDRESS, ShippingInfoActivity.class);
        OPTION_CLASS_MAP.put(OPTION_TYPE_BALANCE, RedeemActivity.class);
    }

    private final HashMap<Integer, TextView> textViewMap = new HashMap<Integer, TextView>();

    /**
     * After validateOptions, holds the index of the first empty slot, or 3 when all are filled.
     * handleCompletePurchase uses it to pick an error message.
     */
    private int primaryAction;
    /**
     * Three slots; a slot is null until the user or the server response selects something.
     */
    private CheckoutOption[] selectedCheckoutOptions = new CheckoutOption[3];
    private String[] excludedItems;
    private ListOfCreditCards.CreditCard[] creditCards;

    private Balance accountBalance;

    private int grey;
    private int black;
    private int red;

    /**
     * isReturningToCart stops checkForExpiredItems from launching CartActivity more than once.
     * isFetchingCart lets only one full-cart request run at a time.
     */
    private boolean isReturningToCart = false;
    private boolean isFetchingCart = false;
    private boolean isComingFromBackground = false;
    /**
     * Set after a PayPal payment method is added, so the next onFullCartUpdated asks the event for
     * the PayPal address; it is reset there.
     */
    private boolean selectPayPalAddress = false;
    private Cart mCart;

    @InjectView(R.id.relativeLayoutGoogleWalletPaymentMethod)
    RelativeLayout relativeLayoutGoogleWalletPaymentMethod;

    @InjectView(R.id.textGoogleWalletEmail)
    CustomTextView textGoogleWalletEmail;

    @InjectView(R.id.textGoogleWalletCreditCard)
    CustomTextView textGoogleWalletCreditCard;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_checkout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // create the Google Play Services API client reference
        mGoogleWalletClient = GoogleWalletHelper.getApiClient(this);

        grey = getResources().getColor(R.color.jt_grey);
        black = getResources().getColor(R.color.jt_black);
        red = getResources().getColor(R.color.jt_maroon);

        // Each row's listener carries its option type, which onCheckoutOptionClick turns into a
        // list screen, a wallet change or the shipping popup.
        findViewById(R.id.grpShippingAddress).
                setOnClickListener(new CheckoutOptionOnClickListener(this, OPTION_TYPE_ADDRESS));
        findViewById(R.id.grpShippingMethod).
                setOnClickListener(new CheckoutOptionOnClickListener(this, PRIMARY_ACTION_SELECT_SHIPPING_METHOD));
        findViewById(R.id.grpCreditCard).
                setOnClickListener(new CheckoutOptionOnClickListener(this, OPTION_TYPE_CREDIT_CARD));
        findViewById(R.id.grpGiftCardPromo).
                setOnClickListener(new CheckoutOptionOnClickListener(this, OPTION_TYPE_BALANCE));

        if (isPortrait()) {
            ((TextView)findViewById(R.id.lblAmountDesc)).setText(getString(R.string.checkout_total_caps));
        }  else {
            findViewById(R.id.totalsHorizontalDiv).setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.button_confirm)).setText(getString(R.string.checkout_complete_purchase));
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCompletePurchase();
            }
        });

        // On a fresh start, the cart passed in the intent is shown right away while fetchFullCart
        // loads the full details. On recreation, the state saved by onSaveInstanceState is
        // restored instead.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null) {
                updateCart((com.oblelio.android.api.responses.Cart)intent.getSerializableExtra("cart"));
            }
            fetchFullCart();
        } else {
            primaryAction = savedInstanceState.getInt(KEY_PRIMARY_ACTION);

            Object[] obj = (Object[])savedInstanceState.getSerializable(KEY_SELECTED_CHECKOUT_OPTIONS);
            if (obj != null) {
                // copyOf turns the restored Object[] into a typed array, whatever the array's
                // runtime type when it comes back from the Bundle.
                selectedCheckoutOptions = Arrays.copyOf(obj, obj.length, CheckoutOption[].class);
            }

            obj = (Object[])savedInstanceState.getSerializable(KEY_SHIPPING_ADDRESSES);
            if (obj != null) {
                shippingAddresses = Arrays.copyOf(obj, obj.length, ShippingAddress.Address[].class);
            }

            obj = (Object[])savedInstanceState.getSerializable(KEY_SHIPPING_METHODS);
            if (obj != null) {
                shippingMethods = Arrays.copyOf(obj, obj.length, ShippingMethod[].class);
            }

            obj = (Object[])savedInstanceState.getSerializable(KEY_CREDIT_CARDS);
            if (obj != null) {
                creditCards = Arrays.copyOf(obj, obj.length, ListOfCreditCards.CreditCard[].class);
            }

            obj = (Object[]) savedInstanceState.getSerializable(KEY_EXCLUDED_ITEMS);
            if (obj != null) {
                excludedItems = Arrays.copyOf(obj, obj.length, String[].class);
            }

            accountBalance = (Balance) savedInstanceState.getSerializable(KEY_ACCOUNT_BALANCE);

            updateCart((com.oblelio.android.api.responses.Cart) savedInstanceState.getSerializable("cart"));
        }

        // The bottom Google button is always hidden here; only the top one can show.
        findViewById(R.id.button_buy_with_google_bottom).setVisibility(View.GONE);

        if (getIntent() != null) {
            isUsingGoogleWallet = getIntent() != null && getIntent().getBooleanExtra("IS_GOOGLE_WALLET_CHECKOUT", false);
            mCart = getIntent().getParcelableExtra("MASKED_WALLET_CART");
        }

        // Only takes the masked wallet from the intent when none is set yet.
        if (getIntent() != null && mMaskedWallet == null) {
            mMaskedWallet = (MaskedWallet) getIntent().getParcelableExtra("EXTRA_MASKED_WALLET");
        }

        // In Google Wallet mode the other payment methods are hidden, because the wallet supplies
        // both card and address.
        if (isUsingGoogleWallet) {
            CreditCardHelper.showHideOtherPaymentMethods(this, true);
        }

        // Binds the Google Wallet views and the button handlers. validateOptions, first run from
        // onResume, reads the injected Google Wallet fields.
        ButterKnife.inject(this);

        toggleAllGoogleWalletBranding();
    }

    @Override
    protected void handleSetContentView(Bundle savedInstanceState) {
        // Shows the PayPal checkout button with the "or" divider and hides the PayPal add button
        // and the plain divider. This configures the shared layout for checkout use.
        setContentView(R.layout.activity_checkout, true, false,
                savedInstanceState);

        // Enable PayPal Button
        ImageButton paypalCheckoutButton = (ImageButton) findViewById(R.id.paypalCheckoutButton);
        if (paypalCheckoutButton != null) {
            paypalCheckoutButton.setVisibility(View.VISIBLE);
        }
        ImageButton paypalAddButton = (ImageButton) findViewById(R.id.paypalAddButton);
        if (paypalAddButton != null) {
            paypalAddButton.setVisibility(View.GONE);
        }
        FrameLayout layoutDivider = (FrameLayout) findViewById(R.id.frameLayoutDivider);
        if (layoutDivider != null) {
            layoutDivider.setVisibility(View.GONE);
        }
        FrameLayout layoutDividerOr = (FrameLayout) findViewById(R.id.frameLayoutDividerOr);
        if (layoutDividerOr != null) {
            layoutDividerOr.setVisibility(View.VISIBLE);
        }
        Currency currency = JTApp.getCurrency();
        TextView gipMessagingView = (TextView) findViewById(R.id.gipMessaging);
        // The GIP message is hidden only when a currency is known and is the default. A null
        // currency shows it.
        if(currency !=null && currency.isDefaultCurrency()) {
            gipMessagingView.setVisibility(View.GONE);
        } else {
            gipMessagingView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        mGoogleWalletClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        // onFullCartUpdated clears this flag on success, but it only runs while registered on the
        // bus. Clearing it here keeps a request whose result arrived after onPause from blocking
        // every later fetchFullCart.
        isFetchingCart = false;

        mGoogleWalletClient.disconnect();

        // When the activity is no longer visible, marks the return as coming from the background
        // so onResume refetches the cart.
        if (!isVisible()) {
            isComingFromBackground = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before any refetch so this activity can receive the resulting
        // FullCartUpdatedEvent and BalanceEvent.
        BusProvider.getInstance().register(this);
        validateOptions();

        // Refetches after a trip to the background, since selections may have changed elsewhere,
        // or when the cart timer has run out.
        if (isComingFromBackground || CartHelper.isCartExpired(cart)) {
            fetchFullCart();
        }

        // The balance is fetched until one arrives. A failed fetch leaves it null, so the next
        // onResume tries again.
        if (accountBalance == null) {
            fetchAccountBalance();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cart itself is not written here, yet onCreate reads "cart" back; that value is left
        // to the superclass's saved state.
        outState.putInt(KEY_PRIMARY_ACTION, primaryAction);
        outState.putSerializable(KEY_SELECTED_CHECKOUT_OPTIONS, selectedCheckoutOptions);
        outState.putSerializable(KEY_SHIPPING_ADDRESSES, shippingAddresses);
        outState.putSerializable(KEY_SHIPPING_METHODS, shippingMethods);
        outState.putSerializable(KEY_CREDIT_CARDS, creditCards);
        outState.putSerializable(KEY_ACCOUNT_BALANCE, accountBalance);
        outState.putSerializable(KEY_EXCLUDED_ITEMS, excludedItems);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onCartTimerExpired(CartTimerExpiredEvent event) {
        returnToCart();
    }

    private void checkForExpiredItems() {
        // Sends the user to the cart with an expiry message and closes checkout. The flag makes
        // repeated cart updates trigger this only once.
        if (!isReturningToCart && CartHelper.cartHasExpiredItems(cart)) {
            isReturningToCart = true;
            startActivity(new Intent(this, CartActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("generic_alert_message", getString(R.string.cart_timer_expired)));
            finish();
        }
    }

    /**
     * Does nothing on this screen, because fetchFullCart supplies the cart contents and expiry
     * through updateCart.
     */
    @Override
    protected void fetchCartItemCountAndExpiryTime() {
        // noop
    }

    /**
     * Reads the selected ids before the request runs and sets isFetchingCart to drop overlapping
     * calls. On success the flag is cleared in onFullCartUpdated; on failure it is cleared in the
     * callback. In Google Wallet mode no payment method id is sent.
     */
    protected void fetchFullCart() {

        if (!isFetchingCart) {

            String addressId = getOptionId(selectedCheckoutOptions[OPTION_TYPE_ADDRESS]);
            String shippingMethod = getOptionId(selectedCheckoutOptions[PRIMARY_ACTION_SELECT_SHIPPING_METHOD]);
            String paymentMethodId = isUsingGoogleWallet ? null : getOptionId(selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD]);

            isFetchingCart = true;

            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {

                    BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
                    if (!isProgressOverlayVisible()) {
                        BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.checkout_getting_info));
                    }

                    String userAccessToken = User.getInstance().getUserAccessToken();
                    ApiCallback<FullCartResponse> callback = new ApiCallback<FullCartResponse>() {

                        @Override
                        public void onSuccess(FullCartResponse apiResponse, Response response) {
                            // Copies the response's exclusions onto the cart, so the cart that is
                            // saved and posted carries the exclusions updateCart reads.
                            apiResponse.cart.shippingExclusions = apiResponse.shippingExclusions;
                            new SaveCartItemsTask().execute(apiResponse.cart);
                            BusProvider.getInstance().post(new FullCartUpdatedEvent(apiResponse));
                        }

                        @Override
                        public void onFailure(FullCartResponse apiResponse, RetrofitError error) {
                            showErrorCrouton(apiResponse);
                            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
                            BusProvider.getInstance().post(new PullToRefreshCompletedEvent());
                            isFetchingCart = false;
                        }

                        // Keeps the progress overlay up after success; onFullCartUpdated hides it
                        // once the new options are applied.
                        @Override
                        protected boolean shouldDismissProgressIndicatorOnSuccess() {
                            return false;
                        }
                    };

                    getSecureApi().fetchFullCart(userAccessToken, addressId,
                            shippingMethod, paymentMethodId, getPaymentMethodType(), callback);
                }
            });
        }
    }

    /**
     * Applies a fetched cart in a fixed order: cart and totals, then card (defaulting to the first
     * card), then address, then shipping method, then validation. The order matters because a
     * changed address clears the shipping method before the server's method is applied.
     */
    @Subscribe
    public void onFullCartUpdated(FullCartUpdatedEvent event) {

        updateCart(event.getCart());

        supportInvalidateOptionsMenu();

        creditCards = event.getCreditCardsArray();
        if (selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD] == null && creditCards.length > 0) {
            setCheckoutOption(OPTION_TYPE_CREDIT_CARD,
                    creditCards[0]);
        }

        if (selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD] != null) {
            // Assumes slot 0 holds a ListOfCreditCards.CreditCard, which every selection path for
            // it provides.
            paymentType = ((ListOfCreditCards.CreditCard) (selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD])).paymentMethodType;
        }

        shippingAddresses = event.getShippingAddressesArray();
        ShippingAddress.Address address = event.getSelectedAddress(selectPayPalAddress);
        // If the server picked an address other than the one selected, the old shipping method is
        // cleared. This is done directly because setCheckoutOption ignores nulls. If the response
        // has no method, the slot stays empty.
        if (address != null && selectedCheckoutOptions[OPTION_TYPE_ADDRESS] != null &&
                !address.getId().equals(selectedCheckoutOptions[OPTION_TYPE_ADDRESS].getId())) {
            selectedCheckoutOptions[PRIMARY_ACTION_SELECT_SHIPPING_METHOD]  = null;
        }
        setCheckoutOption(OPTION_TYPE_ADDRESS, address);

        shippingMethods = event.getShippingMethods();
        ShippingMethod method = event.getSelectedShippingMethod();
        setCheckoutOption(PRIMARY_ACTION_SELECT_SHIPPING_METHOD, method);

        validateOptions();

        hideProgressOverlay();
        isFetchingCart = false;
        selectPayPalAddress = false;
    }

    /**
     * Carts that CartHelper treats as null are ignored, so a missing intent extra leaves the
     * screen unchanged.
     */
    private void updateCart(com.oblelio.android.api.responses.Cart cart) {

        if (!CartHelper.isCartNull(cart)) {

            this.cart = cart;

            updateCartItems(cart.items);
            updateCartTotals(cart);

            // Uses primaryAction from the last validateOptions run. validateOptions later
            // recomputes the background, also taking shipping exclusions into account.
            findViewById(R.id.button_confirm).setBackgroundResource(
                        primaryAction == PRIMARY_ACTION_COMPLETE_PURCHASE && CartHelper.cartCanCheckout(cart)
                            ? R.drawable.selector_button_primary : R.drawable.selector_button_secondary);

            if (cart.hasShippingExclusion()) {
                 // Checking for the tagged fragment keeps every cart refresh from stacking another
                 // exclusions dialog while one is open.
                 if (getSupportFragmentManager().findFragmentByTag(TAG_SHIPPING_EXCLUSIONS_DIALOG) == null) {
                     excludedItems = cart.shippingExclusions.productIds;
                     showShippingExclusionsDialog();
                 }
            }

            setExpiryTime(JTApp.getExpiryTimeMillis(cart.cartExpiration));
            saveCartInfo(cart);
            // Runs last because it may finish the activity and open the cart.
            checkForExpiredItems();
        }
    }

    private void updateCartItems(CartItem[] items) {

        if (items != null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout itemsContainer = (LinearLayout)findViewById(R.id.itemsContainer);
            // Rebuilds the list from scratch on each update, so items removed on the server
            // disappear.
            itemsContainer.removeAllViews();

            for (CartItem item : items) {

                if (item != null) {

                    View itemView = inflater.inflate(R.layout.item_order, null, false);
                    String brandName = item.brand != null ? item.brand.name : null;
                    ((TextView) itemView.findViewById(R.id.txtName)).setText(brandName + " " + item.name);

                    String size = item.size != null ? item.size.name : null;
                    String color = item.color != null ? item.color.name : null;
                    String price = getString(R.string.price, JTApp.getCurrency().getSymbol(), item.price);
                    String info = getString(R.string.order_info, item.qty, size, color, price);
                    TextView txtInfo = (TextView)itemView.findViewById(R.id.txtInfo);
                    // order_info is split on " | " so the qty, size, color and price parts can be
                    // shown with grey dividers.
                    StringHelper.setTextWithLightGreyDividers(txtInfo, info, " | ", this);

                    itemsContainer.addView(itemView);
                }
            }
        }
    }

    private void updateCartTotals(com.oblelio.android.api.responses.Cart cart) {

        // Savings show only when cart.saved parses to a number above zero. For example, "0.00"
        // gives 0.0 and hides the saved row, group and divider.
        Double valSaved = StringHelper.toDoubleSafe(cart.saved);
        boolean showSaved = valSaved != null && valSaved > 0.0;
        View grpSaved = findViewById(R.id.grpSaved);
        View viewDivider = findViewById(R.id.totalsHorizontalDiv);
        TextView txtSaved;

        // Portrait shows the savings sentence and the total amount; landscape shows only the saved
        // price in its own field.
        if (isPortrait()) {
            txtSaved = (TextView)findViewById(R.id.txtYouSaved);
            txtSaved.setText(isPortrait() ?
                    getString(R.string.cart_you_saved_on_order, JTApp.getCurrency().getSymbol(), cart.saved) :
                    getString(R.string.price, JTApp.getCurrency().getSymbol(), cart.saved));
            ((TextView) findViewById(R.id.txtAmount)).setText(getString(R.string.price,
                    JTApp.getCurrency().getSymbol(), cart.total));
        }  else {
            txtSaved = (TextView)findViewById(R.id.txtSaved);
            txtSaved.setText(getString(R.string.price, JTApp.getCurrency().getSymbol(), cart.saved));
        }

        txtSaved.setVisibility(showSaved ? View.VISIBLE : View.GONE);

        if (grpSaved != null) {
            grpSaved.setVisibility(showSaved ? View.VISIBLE : View.GONE);
        }

        if (viewDivider != null) {
            viewDivider.setVisibility(showSaved ? View.VISIBLE : View.GONE);
        }

        // Lays out the server-provided summary rows (such as subtotal lines) under the totals.
        SummaryHelper.addSummaryToLayout(cart.summaryItems, (LinearLayout) findViewById(R.id.grpOrderTotals), isPortrait());
    }

    private void fetchAccountBalance() {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {

                // A failure is ignored and accountBalance stays null, which makes onResume retry.
                // Success goes out on the bus to onBalanceReceived.
                getSecureApi().getUserBalance(User.getInstance().getUserAccessToken(),
                        new ApiCallback<Balance>() {

                    @Override
                    public void onSuccess(Balance apiResponse, Response response) {
                        BusProvider.getInstance().post(new BalanceEvent(apiResponse.balance, false));
                    }

                    @Override
                    public void onFailure(Balance apiResponse, RetrofitError error) {
                        // noop
                    }

                    @Override
                    protected boolean shouldDismissProgressIndicatorOnSuccess() {
                        return false;
                    }
                });
            }
        });
    }

    @Subscribe
    public void onBalanceReceived(BalanceEvent event) {
        // Wraps the float in a Balance whose text is the float's string form, for example 12.5f
        // gives "12.5". A null balance leaves the current value unchanged.
        Float balance = event.getBalance();
        if (balance != null) {
            Balance bal = new Balance();
            bal.balance = Float.toString(balance.floatValue());
            accountBalance = bal;
            validateOptions();
        }
    }

    /**
     * Recolors each slot's label and recomputes primaryAction and the confirm button. The first
     * empty slot turns red and later empty ones grey. For example, with a card set and no address
     * or method: slot 0 is black, slot 1 is red and sets primaryAction to 1, and slot 2 is grey
     * while primaryAction stays 1.
     */
    private void validateOptions() {

        boolean fail = false;
        primaryAction = PRIMARY_ACTION_COMPLETE_PURCHASE;

        for (int i = 0; i < selectedCheckoutOptions.length; i++) {
            // In Google Wallet mode slot 0 always counts as filled and shows the wallet's email
            // and card instead. It requires mMaskedWallet to be set and its first payment
            // description to contain a hyphen.
            if (i == 0 && isUsingGoogleWallet) {
                getTextView(PRIMARY_TEXT_RES_IDS[i]).setTextColor(black);
                getTextView(PRIMARY_TEXT_RES_IDS[i]).setText(SELECTED_TEXT_RES_ID[i]);
                String paymentDescription = mMaskedWallet.getPaymentDescriptions()[0];
                // Splits the description into brand and card digits, normalizes the brand's case
                // and masks the rest. "VISA-1234" becomes "Visa ************1234".
                String[] CCSplit = paymentDescription.split("-");
                CCSplit[0] = StringHelper.toFirstLetterUpperCase(CCSplit[0].toLowerCase());
                CCSplit[1] = " ************" + CCSplit[1];
                relativeLayoutGoogleWalletPaymentMethod.setVisibility(View.VISIBLE);
                textGoogleWalletEmail.setText(mMaskedWallet.getEmail());
                textGoogleWalletCreditCard.setText(CCSplit[0] + CCSplit[1]);
            }
            else {
                boolean selected = selectedCheckoutOptions[i] != null;
                getTextView(PRIMARY_TEXT_RES_IDS[i]).setTextColor(selected ? black : fail ? grey : red);
                getTextView(PRIMARY_TEXT_RES_IDS[i]).setText(selected ? SELECTED_TEXT_RES_ID[i] : UNSELECTED_TEXT_RES_ID[i]);

                getTextView(SECONDARY_TEXT_RES_IDS[i]).setText(selected ? selectedCheckoutOptions[i].getTitle() : null);
                getTextView(SECONDARY_TEXT_RES_IDS[i]).setVisibility(selected ? View.VISIBLE : View.GONE);

                fail |= !selected;
                // Only the first empty slot sets primaryAction, because after that it no longer
                // equals PRIMARY_ACTION_COMPLETE_PURCHASE.
                primaryAction = (fail && primaryAction == PRIMARY_ACTION_COMPLETE_PURCHASE) ? i : primaryAction;
            }
        }

        boolean hasBalance = accountBalance != null && accountBalance.isNonZero();
        getTextView(R.id.txtGiftCardPrimary).setTextColor(hasBalance ? black : grey);
        getTextView(R.id.txtGiftCardSecondary).setText(hasBalance ? accountBalance.getTitle() : null);
        getTextView(R.id.txtGiftCardSecondary).setVisibility(hasBalance ? View.VISIBLE : View.GONE);

        // The confirm button looks primary only when all slots are filled, the cart can check out
        // and no item is excluded from shipping.
        findViewById(R.id.button_confirm).setBackgroundResource(!fail && CartHelper.cartCanCheckout(cart) && !cart.hasShippingExclusion() ? R.drawable.selector_button_primary : R.drawable.selector_button_secondary);
    }

    private void onCheckoutOptionClick(int optionType) {
        boolean isListEmpty;
        switch (optionType) {
            case OPTION_TYPE_CREDIT_CARD:
                // With Google Wallet, card and address both change through a masked-wallet
                // transaction, whose result comes back as
                // REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET.
                if (isUsingGoogleWallet) {
                    GoogleWalletHelper.startChangeMaskedWalletTransaction(mGoogleWalletClient, mMaskedWallet);
                }
                else {
                    isListEmpty = creditCards == null || creditCards.length == 0;
                    launchOptionList(optionType, isListEmpty);
                }
                break;
            case OPTION_TYPE_ADDRESS:
                if (isUsingGoogleWallet) {
                    GoogleWalletHelper.startChangeMaskedWalletTransaction(mGoogleWalletClient, mMaskedWallet);
                }
                else {
                    isListEmpty = shippingAddresses == null || shippingAddresses.length == 0;
                    launchOptionList(optionType, isListEmpty);
                }
                break;
            case PRIMARY_ACTION_SELECT_SHIPPING_METHOD:
                showShippingMethodPopup(shippingMethods);
                break;
            case OPTION_TYPE_BALANCE:
                // The redeem screen is always opened as non-empty, since it has no list that
                // depends on loaded data.
                isListEmpty = false;
                launchOptionList(optionType, isListEmpty);
                break;
            default:
                break;
        }
    }

    /**
     * The option type is used as the request code, so onActivityResult's default branch can match
     * the result back to its slot. The balance screen also gets the current address and payment
     * method.
     */
    private void launchOptionList(int optionType, boolean isOptionListEmpty) {
        Intent intent = new Intent(this, OPTION_CLASS_MAP.get(optionType))
                .putExtra(KEY_IS_CHECKOUT_MODE, true)
                .putExtra("isTopLevel", false)
                .putExtra(KEY_IS_OPTION_LIST_EMPTY, isOptionListEmpty)
                .putExtra("selectedCreditCardId", getOptionId(selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD]));
        if (optionType == OPTION_TYPE_BALANCE) {
            intent.putExtra("address_id", getOptionId(selectedCheckoutOptions[OPTION_TYPE_ADDRESS]))
                    .putExtra("payment_method_type", getPaymentMethodType())
                    .putExtra("payment_method_id", getOptionId(selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD]));
        }

        // Google Wallet
        if (getIntent() != null) {
            intent.putExtra("IS_GOOGLE_WALLET_CHECKOUT", getIntent().getBooleanExtra("IS_GOOGLE_WALLET_CHECKOUT", false));
        }
        startActivityForResult(intent, optionType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every canceled result stops here, including PayPal and wallet results, so super never
        // sees a cancel.
        if (resultCode == RESULT_CANCELED) {
            // user canceled the transaction
            return;
        }

        switch (requestCode) {
            case GoogleWalletHelper.REQUEST_CODE_RESOLVE_LOAD_FULL_WALLET:
                handleFullWalletResult(resultCode, data);
                break;
            case GoogleWalletHelper.REQUEST_CODE_RESOLVE_CHANGE_MASKED_WALLET:
                handleChangeMaskedWalletResult(resultCode, data);
                break;
            case PayPalWebActivity.REQUEST_PAYPAL:
                if (resultCode == PayPalWebActivity.RESULT_PAYPAL_SUCCESS) {
                    paypalAddedSuccess(data);
                }
                else {
                    String msgText = getString(R.string.billing_info_paypal_error);
                    BusProvider.getInstance().post(new ShowCroutonEvent(msgText, CroutonHelper.STYLE_ERROR));
                }
                break;
            default:
                // Option-list results need RESULT_OK. Other request codes with RESULT_OK go to
                // super. A PayPal success code is accepted on any request code here too.
                if (resultCode == RESULT_OK) {
                    switch (requestCode) {
                        case OPTION_TYPE_CREDIT_CARD:
                        case OPTION_TYPE_ADDRESS:
                        case OPTION_TYPE_BALANCE:
                            CheckoutOption selectedOption = null;
                            if (data != null) {
                                selectedOption = (CheckoutOption) data.getSerializableExtra(KEY_SELECTED_OPTION);
                            }
                            onCheckoutOptionSelected(requestCode, selectedOption);
                            break;
                        default:
                            super.onActivityResult(requestCode, resultCode, data);
                            break;
                    }
                }
                else if (resultCode == PayPalWebActivity.RESULT_PAYPAL_SUCCESS) {
                    paypalAddedSuccess(data);
                }
                break;
        }
    }

    /**
     * Selects the PayPal method returned under "payment_method_result", switches the payment type
     * to PayPal and asks the next fetched cart for the PayPal address.
     */
    private void paypalAddedSuccess(Intent data) {
        CheckoutOption selectedOption = null;
        if (data != null) {
            selectedOption = (CheckoutOption)
                    data.getSerializableExtra("payment_method_result");
        }
        onCheckoutOptionSelected(OPTION_TYPE_CREDIT_CARD, selectedOption);
        paymentType = getString(R.string.checkout_payment_method_type_paypal);
        selectPayPalAddress = true;
        fetchFullCart();
    }

    private void showShippingMethodPopup(ShippingMethod[] methods) {

        Context context = ScrollingViewHelper.getOverScrollContext(this);
        PopupMenu pop = new PopupMenu(context, findViewById(R.id.grpShippingMethod));
        Menu menu = pop.getMenu();

        if (methods != null) {
            // Menu item ids count up from 0 over the non-null methods. onShippingMethodSelected
            // uses the id as an index into shippingMethods.
            int id = 0;
            for (ShippingMethod method : methods) {
                if (method != null) {
                    menu.add(0, id, id, method.getTitle());
                    id++;
                }
            }
        }

        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onShippingMethodSelected(item.getItemId());
                return true;
            }
        });

        pop.show();
    }

    private void onShippingMethodSelected(int id) {
        // Ids outside the array are ignored, which also covers a popup shown while shippingMethods
        // is null.
        if (shippingMethods != null && id >= 0 && id < shippingMethods.length) {
            onCheckoutOptionSelected(PRIMARY_ACTION_SELECT_SHIPPING_METHOD, shippingMethods[id]);
        }
    }

    /**
     * Stores the choice, then refetches where it changes server-side totals. validateOptions runs
     * right away with the current state, before the fetch returns.
     */
    private void onCheckoutOptionSelected(int optionType, CheckoutOption selectedOption) {

        setCheckoutOption(optionType, selectedOption);

        switch (optionType) {
            case OPTION_TYPE_CREDIT_CARD:
                // A card refetch happens only when nothing is selected and no cards are known, so
                // the list can be loaded.
                if (selectedCheckoutOptions[optionType] == null) {
                    if (creditCards == null || creditCards.length == 0) {
                        fetchFullCart();
                    }
                }
                break;
            case OPTION_TYPE_ADDRESS:
                fetchFullCart();
                break;
            case PRIMARY_ACTION_SELECT_SHIPPING_METHOD:
                fetchFullCart();
                break;
            case OPTION_TYPE_BALANCE:
                // A result that is not a Balance clears the balance.
                accountBalance = selectedOption instanceof Balance
                        ? (Balance)selectedOption : null;
                fetchFullCart();
                break;
            default:
                break;
        }

        validateOptions();
    }

    private void setCheckoutOption(int optionType, CheckoutOption selectedOption) {

        // Only slots 0 to 2 are written, and nulls are ignored, so a null result keeps the earlier
        // choice. OPTION_TYPE_BALANCE (10) is never stored here.
        if (optionType >= 0 && optionType < selectedCheckoutOptions.length && selectedOption != null) {
            selectedCheckoutOptions[optionType] = selectedOption;
        }
    }

    private void handleChangeMaskedWalletResult(int resultCode, Intent data) {

        if (resultCode != RESULT_OK) {
            // -1 means no error code was supplied; only codes of 0 or above go to
            // handleGoogleWalletError.
            int error = -1;
            if (data != null) {
                // retrieve the error code, if available
                error = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
            }
            if (error > -1) {
                handleGoogleWalletError(error);
            }
            return;
        }
        // Replaces the masked wallet with the changed one and shows the overlay while
        // addNewAddress runs.
        mMaskedWallet = (MaskedWallet) data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
        BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.checkout_getting_info));
        addNewAddress();
    }

    private void handleFullWalletResult(int resultCode, Intent data) {

        if (resultCode != RESULT_OK) {
            int error = -1;
            if (data != null) {
                // retrieve the error code, if available
                error = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", -1);
            }
            if (error > -1) {
                handleGoogleWalletError(error);
            }
            return;
        }
        // The full wallet must be stored before completePurchase, because
        // getGoogleWalletCheckoutParams reads it.
        mFullWallet = (FullWallet) data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
        completePurchase();
    }

    @Subscribe
    public void onGoogleWalletAddressAdded(AddressAddedEvent event) {
        // With an address the selection path refetches the cart; without one the cart is refetched
        // directly.
        CheckoutOption address = (CheckoutOption) event.getAddress();
        if (address != null) {
            onCheckoutOptionSelected(OPTION_TYPE_ADDRESS, address);
        }
        else {
            fetchFullCart();
        }
    }

    private void handleCompletePurchase() {

        // 0 means no problem was found. Checks run in priority order: no active items, expired
        // timer, then the first missing option. For example, primaryAction 1 shows the
        // shipping-info-needed message.
        int msgResId = 0;

        if (!CartHelper.cartHasActiveItems(cart)) {
            msgResId = R.string.cart_expired_items;
        }
        else if (CartHelper.isCartExpired(cart)) {
            msgResId = R.string.cart_timer_expired;
        }
        else if (primaryAction != PRIMARY_ACTION_COMPLETE_PURCHASE) {
            msgResId = OPTION_ERROR_MESSAGES[primaryAction];
        }

        if (msgResId == 0) {
           beginPurchase();
        }
        else {
            showCrouton(msgResId, CroutonHelper.STYLE_ERROR);
        }

        // The tap is tracked whether or not the purchase starts.
        AnalyticsHelper.trackCompletePurchaseTapped(this, cart);
    }

    private void showShippingExclusionsDialog() {

        // The dialog's event code 101 is what onConfirmationDialogEvent matches to remove the
        // excluded items.
        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(
                R.string.checkout_shipping_exclusions_title, R.string.checkout_shipping_exclusions_message,
                0, 101);
        dialog.setPositiveButtonTextResId(R.string.checkout_shipping_exclusions_positive);
        dialog.setNegativeButtonTextResId(R.string.checkout_shipping_exclusions_negative);
        dialog.show(getSupportFragmentManager(), TAG_SHIPPING_EXCLUSIONS_DIALOG);
    }

    private void beginPurchase() {

        // The wallet path first requests a full wallet. Its result returns through
        // onActivityResult and handleFullWalletResult before completePurchase runs.
        if (isUsingGoogleWallet) {
            Cart fwCart = GoogleWalletHelper.buildCart(cart);
            GoogleWalletHelper.startFullWalletTransaction(mGoogleWalletClient,
                    GoogleWalletHelper.createFullWalletRequest(mMaskedWallet, fwCart));
        }
        else {
            completePurchase();
        }

        AnalyticsHelper.trackInitiateCheckout(this, cart);
    }

    /**
     * Combines the selected address and shipping-method ids with the full wallet's billing address
     * and proxy card. It requires both mFullWallet and mMaskedWallet to be set.
     */
    private GoogleWalletCheckoutParams getGoogleWalletCheckoutParams() {

        final GoogleWalletCheckoutParams params = new GoogleWalletCheckoutParams();

        Address address = mFullWallet.getBillingAddress();
        ProxyCard proxyCard = mFullWallet.getProxyCard();

        params.addressId = getOptionId(selectedCheckoutOptions[OPTION_TYPE_ADDRESS]);
        params.shipMode = getOptionId(selectedCheckoutOptions[PRIMARY_ACTION_SELECT_SHIPPING_METHOD]);
        params.type = getString(R.string.checkout_payment_method_type_google);
        params.address = address.getAddress1();
        params.cardNumber = proxyCard.getPan();
        params.city = address.getCity();
        params.state = address.getState();
        params.country = address.getCountryCode();
        params.cvv = proxyCard.getCvn();
        params.description = mMaskedWallet.getPaymentDescriptions()[0];
        params.email = mFullWallet.getEmail();
        params.expMonth = String.valueOf(proxyCard.getExpirationMonth());
        params.expYear = String.valueOf(proxyCard.getExpirationYear());
        params.fullName = address.getName();
        params.objectId = mFullWallet.getGoogleTransactionId();
        params.phone = address.getPhoneNumber();
        params.zip = address.getPostalCode();
        return params;
    }

    private void completePurchase() {
        // Item count and total are captured before the request so the PurchaseCompletedEvent
        // reports the cart as it was purchased.
        final CartItem[] items = cart != null ? cart.items : null;
        final long numItems = items != null ? items.length : 0;
        final String total = cart != null ? cart.total : "";
        if (isUsingGoogleWallet) {
            completePurchaseWithGoogleWallet(numItems, total);
        }
        else {
            final CheckoutParams params = new CheckoutParams();
            params.addressId = getOptionId(selectedCheckoutOptions[OPTION_TYPE_ADDRESS]);
            params.shipMode = getOptionId(selectedCheckoutOptions[PRIMARY_ACTION_SELECT_SHIPPING_METHOD]);
            params.paymentMethodId = getOptionId(selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD]);
            ListOfCreditCards.CreditCard creditCard =
                    (ListOfCreditCards.CreditCard) selectedCheckoutOptions[OPTION_TYPE_CREDIT_CARD];
            // Falls back to the default payment-method type when no card is selected.
            params.paymentMethodType = creditCard != null
                    ? creditCard.paymentMethodType : getString(R.string.checkout_payment_method_type_default);

            RequestHelper.doUserRequest(new Runnable() {

                @Override
                public void run() {

                    BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.checkout_completing_purchase));

                    getSecureApi().purchase(params, new ApiCallback<CheckoutResponse>() {

                        @Override
                        public void onSuccess(CheckoutResponse apiResponse, Response response) {
                            // The currency from the purchase response replaces the app-wide
                            // currency before the completion event is posted.
                            JTApp.setCurrency(apiResponse.currency);
                            BusProvider.getInstance().post(new PurchaseCompletedEvent(
                                    apiResponse.orderId, numItems, total, "CreditCard"));
                        }

                        @Override
                        public void onFailure(CheckoutResponse apiResponse, RetrofitError error) {
                            Log.e(TAG,
                                    (error != null && error.getMessage() != null) ? error.getMessage() : "purchase() unknown api error");
                            showErrorCrouton(apiResponse);
                            AnalyticsHelper.trackCheckoutFailure(getApplicationContext());
                        }
                    });
                }
            });
        }
    }

    private void completePurchaseWithGoogleWallet(final long numItems, final String total) {

        final GoogleWalletCheckoutParams googleWalletCheckoutParams = getGoogleWalletCheckoutParams();

        RequestHelper.doUserRequest(new Runnable() {

            @Override
            public void run() {

                BusProvider.getInstance().post(new ShowProgressOverlayEvent(R.string.checkout_completing_purchase));

                getSecureApi().purchase(googleWalletCheckoutParams, new ApiCallback<CheckoutResponse>() {

                    @Override
                    public void onSuccess(CheckoutResponse apiResponse, Response response) {
                        JTApp.setCurrency(apiResponse.currency);

                        BusProvider.getInstance().post(new PurchaseCompletedEvent(
                                apiResponse.orderId, numItems, total, "GoogleWallet"));
                    }

                    @Override
                    public void onFailure(CheckoutResponse apiResponse, RetrofitError error) {

                        showErrorCrouton(apiResponse);
                        if (error != null) {
                            AnalyticsHelper.trackEvent(getApplicationContext(), getString(R.string.event_checkout), getString(R.string.event_gw_buy_with_google_wallet), "Failed_" + StringHelper.toAlphaNumeric(error.getMessage()), null);
                        } else {
                            AnalyticsHelper.trackCheckoutFailure(getApplicationContext());
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the order detail screen for the new order id, records the confirmation view and closes
     * checkout.
     */
    @Subscribe
    public void onPurchaseCompleted(PurchaseCompletedEvent event) {

        Intent intent = new Intent(this, OrderDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("order_id_to_fetch", event.getOrderId());
        startActivity(intent);

        AnalyticsHelper.trackView(this, getString(R.string.screen_name_checkout_confirmation), getScreenType());
        AnalyticsHelper.trackCheckoutSuccess(this, getPaymentMethodTypeResourceId(), cart, event.getOrderId(), event.getPaymentType());

        finish();
    }

    @Subscribe
    public void onConfirmationDialogEvent(ConfirmationDialogEvent event) {

        switch (event.getEventCode()) {
            // 101 comes from the shipping-exclusions dialog, and its items are removed only if
            // confirmed. 103 opens SalesActivity whether or not it is confirmed.
            case 101:
                if (event.isConfirmed()) {
                    removeExcludedItems();
                }
                break;
            case 103:
                startActivity(new Intent(this, SalesActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }

    /**
     * Shows the overlay, then turns the excluded product ids into cart ids. For example, excluded
     * "42" with a cart item of productId 42 and cartId 7 gives [7]. Excluded products not found in
     * the cart become null, which the task skips.
     */
    private void removeExcludedItems() {

        showProgressOverlay(R.string.checkout_removing_exclusions);

        // Make a map of productIds to cartIds
        HashMap<String, Long> productToCartMap = new HashMap<String, Long>();
        CartItem[] items = cart.items;
        if (items != null) {
            for (CartItem item : items) {
                if (item != null) {
                    productToCartMap.put(Long.toString(item.productId), item.cartId);
                }
            }
        }

        // Use that map to convert a list of productIds to a list of cartIds
        if (excludedItems != null) {
            Long[] cartIds = new Long[excludedItems.length];
            for (int i = 0; i < excludedItems.length; i++) {
                cartIds[i] = productToCartMap.get(excludedItems[i]);
            }
            new RemoveExcludedItemsTask().execute(cartIds);
        }
    }

    @Subscribe
    public void onExcludedItemsRemoved(ExcludedItemsRemovedEvent event) {
        hideProgressOverlay();
        returnToCart();
    }

    /**
     * Takes a view from textViewMap when present and otherwise falls back to findViewById.
     */
    private TextView getTextView(int id) {

        TextView tv = textViewMap.get(id);
        if (tv == null) {
            tv = (TextView)findViewById(id);
        }
        return tv;
    }

    private void returnToCart() {

        // Finishes with result code 2 for whatever activity started checkout.
        setResult(2);
        finish();
    }

    protected String getOptionId(CheckoutOption option) {
        return option != null ? option.getId() : null;
    }

    @OnClick({R.id.button_buy_with_google_bottom, R.id.button_buy_with_google_top})
    @Optional
    void onBuyWithGoogleClick() {
        // The cart timer is checked before expired items, the reverse of handleCompletePurchase's
        // order.
        if (CartHelper.isCartExpired(cart)) {
            showCrouton(R.string.cart_timer_expired, CroutonHelper.STYLE_ERROR);
        }
        else if (CartHelper.cartHasExpiredItems(cart)) {
            showCrouton(R.string.cart_expired_items, CroutonHelper.STYLE_ERROR);
        }
        else {
            AnalyticsHelper.trackGoogleWalletCheckoutTapped(this);
            // Hands the Google Wallet start back to CartActivity through an extra and closes
            // checkout.
            startActivity(new Intent(this, CartActivity.class)
                    .putExtra("init_google_wallet_from_other_view", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    /**
     * Removes the items one at a time in the background, skipping null ids. When done, it posts
     * ExcludedItemsRemovedEvent from onPostExecute.
     */
    class RemoveExcludedItemsTask extends ThreadPoolAsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... cartIds) {

            for (Long cartId : cartIds) {
                if (cartId != null) {
                    getSecureApi().removeFromCart(new RemoveFromCartParams(cartId));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            BusProvider.getInstance().post(new ExcludedItemsRemovedEvent());
        }
    }

    class CheckoutOptionOnClickListener implements View.OnClickListener {
        int optionType;

        CheckoutOptionOnClickListener(BaseObleLioActivity context, int optionType) {
            this.optionType = optionType;
        }

        @Override
        public void onClick(View v) {
            // Balance clicks are also recorded as a redeem action.
            onCheckoutOptionClick(optionType);
            if (optionType == OPTION_TYPE_BALANCE) {
                AnalyticsHelper.trackEvent(getApplicationContext(), R.string.event_checkout,
                        R.string.event_checkout_action_redeem, 0, null);
            }
        }
    }

    @OnClick(R.id.paypalCheckoutButton)
    @Optional
    void onCheckoutWithPayPal() {
        final Context context = this;

        AnalyticsHelper.trackEvent(context, R.string.event_checkout, R.string.event_paypal_checkout, 0, null);

        Intent intent = new Intent(this, PayPalWebActivity.class);

        // The PayPal screen gets the current address and shipping-method ids. Its result returns
        // under REQUEST_PAYPAL to onActivityResult.
        final CheckoutActivity.CheckoutOption shippingAddressOption = selectedCheckoutOptions[CheckoutActivity.OPTION_TYPE_ADDRESS];
        final CheckoutActivity.CheckoutOption shippingMethodOption = selectedCheckoutOptions[CheckoutActivity.PRIMARY_ACTION_SELECT_SHIPPING_METHOD];

        intent.putExtra("shipping_address_id", getOptionId(shippingAddressOption))
                .putExtra("shipping_method", getOptionId(shippingMethodOption))
                .putExtra("checkout_mode", true);
        startActivityForResult(intent, PayPalWebActivity.REQUEST_PAYPAL);
    }

}
