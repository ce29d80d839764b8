/*
 * Lets the user enter a gift or promo code, redeem it against the server and see the resulting
 * gift balance, either from the account screens or as a step in checkout. Both the confirm button
 * and the keyboard Done action lead into onRedeemRequest, which sends the request only when the
 * code field is non-empty. Server replies come back as Otto bus events (BalanceEvent,
 * GiftCardRedeemedEvent) handled by subscriber methods here, so they reach this activity only
 * between the register in onResume and the unregister in onPause. In checkout mode the activity
 * finishes with a result carrying the balance instead of staying open.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.GiftCardParams;
import com.oblelio.android.api.responses.Balance;
import com.oblelio.android.api.responses.RedeemGiftCard;
import com.oblelio.android.events.BalanceEvent;
import com.oblelio.android.events.DoneEvent;
import com.oblelio.android.events.GiftCardRedeemedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.KeyboardHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity to show when user wants to redeem a gift card.
 * The user must supply a voucher code to redeem.
 */
public class RedeemActivity extends BaseObleLioActivity {

    static final String TAG = RedeemActivity.class.getSimpleName();

    /**
     * Bundle key under which the balance survives recreation, so a known balance is not fetched
     * again.
     */
    private static final String BALANCE = "balance";

    /**
     * Intent extra keys read when started in checkout mode.
     */
    public static final String KEY_ADDRESS_ID = "address_id";
    public static final String KEY_PAYMENT_METHOD_TYPE = "payment_method_type";
    public static final String KEY_PAYMENT_METHOD_ID = "payment_method_id";

    @InjectView(R.id.edit_text_gift_code)
    EditText editTextCode;

    @InjectView(R.id.text_view_gift_balance)
    CustomTextView textViewBalance;

    @InjectView(R.id.button_confirm)
    Button confirmButton;

    /**
     * Last known gift balance; 0 counts as unknown and makes onCreate fetch it from the server.
     */
    private float balance;

    /**
     * True while the code field holds non-empty text; validateConfirm keeps it in step and
     * onRedeemRequest checks it before redeeming.
     */
    private boolean isConfirmEnabled;

    /**
     * Read from the is_checkout_mode intent extra; it selects the screen labels, the extra request
     * params and how the screen exits.
     */
    private boolean isCheckoutMode = false;

    /**
     * Revalidates the confirm state after every edit; attached in onResume and detached in
     * onPause.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateConfirm(s.toString());
        }
    };

    @Override
    public String getScreenType() {
        // Both screen labels switch on isCheckoutMode, which stays false until onCreate reads the
        // intent.
        return isCheckoutMode ?
                getString(R.string.custom_dimen_type_checkout) :
                getString(R.string.custom_dimen_type_account);
    }

    @Override
    public String getScreenName() {
        return isCheckoutMode ?
                getString(R.string.screen_name_checkout_redeem) :
                getString(R.string.screen_name_redeem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(isTopLevel() ? R.string.redeem_title : R.string.redeem_promo_title);
        setContentView(R.layout.activity_redeem, true, isTopLevel(), savedInstanceState);
        // Restored before the balance checks below, so a recreated activity with a nonzero saved
        // balance shows it at once and skips the fetch.
        restoreSavedInstanceState(savedInstanceState);

        // Binds the annotated view fields and the confirm click handler; the views are null until
        // this runs, so nothing above may touch them.
        ButterKnife.inject(this);

        Intent intent = getIntent();
        if (intent != null) {
            isCheckoutMode = intent.getBooleanExtra("is_checkout_mode", false);
        }

        // The label needs the currency symbol, so it is only filled once a currency is known;
        // getAccountBalance stores one before posting its event.
        if (JTApp.getCurrency() != null) {
            textViewBalance.setText(getString(R.string.redeem_gift_balance, JTApp.getCurrency().getSymbol(), balance));
        }

        if (isCheckoutMode) {
            CustomTextView textViewGiftCard = (CustomTextView) findViewById(R.id.text_view_gift_card);
            textViewGiftCard.setText(R.string.redeem_promo_coach);
        }

        // The Done key posts DoneEvent(102), the same code onRedeemRequest checks, so pressing
        // Done acts like tapping confirm.
        KeyboardHelper.setDone(editTextCode,
                true,
                new DoneEvent(102));

        confirmButton.setText(R.string.redeem);

        // Example: a fresh start with balance 0.0 hides the label and requests the balance; after
        // rotation with 25.0 restored the label stays visible and no request is made. A real zero
        // balance is fetched again on every creation.
        if ( balance == 0.0f ) {
            textViewBalance.setVisibility(View.GONE);
            getAccountBalance();
        }

        findViewById(R.id.button_buy_with_google_bottom).setVisibility(View.GONE);
    }

    @Subscribe
    public void onRedeemRequest(DoneEvent event) {
        // DoneEvents carrying any other code are ignored here.
        if (event.isResponseCode(102)) {
            if (isConfirmEnabled) {
                hideKeyboard();
                showProgressOverlay(R.string.redeeming);
                redeemGiftCard();
            } else {
                // With an empty code no request is sent; an error crouton is posted instead.
                BusProvider.getInstance().post(
                        new ShowCroutonEvent(R.string.redeem_warning,
                                CroutonHelper.STYLE_ERROR));
            }
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            balance = savedInstanceState.getFloat(BALANCE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putFloat(BALANCE, balance);
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.button_confirm)
    void onButtonConfirmClick() {
        // Goes through the same handler as the Done key, so button and keyboard behave alike.
        onRedeemRequest(new DoneEvent(102));
    }

    /**
     * Enable or disable button based on editText value.
     *
     * @param string not-null editText value
     */
    private void validateConfirm(String string) {
        // Example: "ABC123" enables redeeming and gives the primary style; "" disables it and
        // gives the secondary style. The button stays clickable either way, and onRedeemRequest
        // decides by isConfirmEnabled.
        if (!StringHelper.isNullOrEmpty(string)) {
            isConfirmEnabled = true;
            confirmButton.setBackgroundResource(R.drawable.selector_button_primary);
        } else {
            isConfirmEnabled = false;
            confirmButton.setBackgroundResource(R.drawable.selector_button_secondary);
        }
    }

    /* Bus Subscriptions */

    /**
     * Update the gift balance after making a server call.
     *
     * @param event BalanceEvent
     */
    @Subscribe
    public void setBalance(BalanceEvent event) {
        // Handles both the fetched balance and the balance returned by a redeem.
        this.balance = event.getBalance();
        if (JTApp.getCurrency() != null) {
            textViewBalance.setText(getString(R.string.redeem_gift_balance, JTApp.getCurrency().getSymbol(), balance));
        }
        textViewBalance.setVisibility(View.VISIBLE);

        // Only the post-redeem event clears the field; the resulting text change fires the
        // watcher, which disables confirm again.
        if (event.isClearViews()) {
            editTextCode.setText("");
        }
    }

    /**
     * Used to get the current Gift Card balance
     */
    private void getAccountBalance() {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().getUserBalance(User.getInstance().getUserAccessToken(), new ApiCallback<Balance>() {
                    @Override
                    public void onSuccess(Balance balance, Response response) {
                        // The currency is stored before posting so setBalance can format the
                        // symbol when it handles the event.
                        JTApp.setCurrency(balance.currency);
                        BusProvider.getInstance().post(new BalanceEvent(balance.balance, false));
                    }
                    @Override
                    public void onFailure(Balance balance, RetrofitError retrofitError) {
                        showErrorCrouton(balance, R.string.api_standard_error);
                    }
                });
            }
        });
    }

    /**
     * Used to redeem a Gift Card
     */
    private void redeemGiftCard() {

        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                GiftCardParams params = new GiftCardParams();
                // The code is read when the runnable runs, not when redeeming was requested.
                params.code = editTextCode.getText().toString();

                Intent intent = getIntent();
                // Checkout context is sent only in checkout mode; any missing extra leaves its
                // param null.
                if (intent != null && isCheckoutMode) {
                    params.addressId = intent.getStringExtra(KEY_ADDRESS_ID);
                    params.paymentMethodType = intent.getStringExtra(KEY_PAYMENT_METHOD_TYPE);
                    params.paymentMethodId = intent.getStringExtra(KEY_PAYMENT_METHOD_ID);
                }


                getSecureApi().redeemGiftCard(params, new ApiCallback<RedeemGiftCard>() {
                    @Override
                    public void onSuccess(RedeemGiftCard redeemGiftCard, Response response) {

                        // The result goes through the bus rather than a direct call, so
                        // onGiftCardRedeemed runs only while this activity is registered.
                        BusProvider.getInstance().post(new GiftCardRedeemedEvent(redeemGiftCard.balance));
                    }

                    @Override
                    public void onFailure(RedeemGiftCard redeemGiftCard, RetrofitError retrofitError) {
                        showErrorCrouton(redeemGiftCard, R.string.api_standard_error);
                    }
                });
            }
        });
    }

    @Subscribe
    public void onGiftCardRedeemed(GiftCardRedeemedEvent event) {
        /* Track the successful redeem */
        AnalyticsHelper.trackEvent(this,
                R.string.event_redeem,
                R.string.event_redeem_action_redeem,
                0,
                null);

        // Reuses setBalance with clearing on, which updates the label and empties the code field.
        setBalance(new BalanceEvent(event.getBalance(), true));

        // In checkout the redeemed balance is handed back to the caller with RESULT_OK; otherwise
        // the user stays here and sees a success crouton.
        if (isCheckoutMode) {
            returnToCheckout(true);
        }
        else {
            showCrouton(R.string.redeem_success, CroutonHelper.STYLE_INFO);
        }
    }
    /* Lifecycle Overrides */

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        // With the watcher detached, edits made while paused are not validated; onResume
        // revalidates.
        editTextCode.removeTextChangedListener(textWatcher);
        super.onPause();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        editTextCode.addTextChangedListener(textWatcher);
        // Syncs isConfirmEnabled with the field's current text, such as text restored while the
        // watcher was detached.
        validateConfirm(editTextCode.getText().toString());
        super.onResume();
    }

    /* ActionBar */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // In checkout mode the Up button leaves through returnToCheckout with a cancelled result
        // instead of the default navigation.
        if (isCheckoutMode && item.getItemId() == android.R.id.home) {
            returnToCheckout(false);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (isCheckoutMode) {
            // A visible progress overlay is dismissed first; only a second back press leaves
            // checkout.
            if (isProgressOverlayVisible()) {
                hideProgressOverlay();
                return;
            }

            returnToCheckout(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Passes the balance back to the caller when started in checkout mode.
     *
     * @param didRedeem user redeemed a gift card
     */
    private void returnToCheckout(boolean didRedeem) {
        Balance balanceObj = new Balance();
        // Example: 12.5f becomes "12.5" in the Balance returned under selected_option.
        balanceObj.balance = Float.toString(balance);
        Intent data = new Intent().putExtra("selected_option", balanceObj);
        // The balance is attached even when cancelled; only the result code tells the caller
        // whether a card was redeemed.
        setResult(didRedeem ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
