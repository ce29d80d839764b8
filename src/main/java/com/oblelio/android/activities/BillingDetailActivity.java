/*
 * Collects a new card's number, expiry, security code and billing address, and gives the base
 * activity the ids to check together with their verification types. A confirmed form is sent to
 * the secure API as one add-card request. On success the response is posted on the bus as an
 * AddressAddedEvent, which this activity receives while resumed and hands to the base class's
 * sendResultAndFinish. The screen can instead start the PayPal web flow, whose result is copied
 * into this activity's own result or reported as an error crouton. Bus registration follows
 * onResume and onPause.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.CreditCardParams;
import com.oblelio.android.api.responses.AddCreditCardResponse;
import com.oblelio.android.api.responses.CountriesResponse;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.events.AddressAddedEvent;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.CroutonHelper;
import com.oblelio.android.utils.RequestHelper;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BillingDetailActivity extends BaseAddressDetailActivity {

    /**
     * The card field ids are named once because they are both verified and read when the request
     * is built.
     */
    private static final int CREDIT_CARD = R.id.edit_text_credit_card;
    private static final int EXPIRATION_MONTH = R.id.edit_text_expiration_month;
    private static final int EXPIRATION_YEAR = R.id.edit_text_expiration_year;
    private static final int SECURITY_CODE = R.id.edit_text_security_code;

    /**
     * These are the fields checked before confirming. getVerificationType(i) reads
     * VERIFICATION_TYPES[i] by the same index, so both arrays must keep the same length (twelve)
     * and the same order, or a lookup goes out of bounds.
     */
    private static final int[] REQUIRED_VERIFICATION = {
            CREDIT_CARD,
            EXPIRATION_MONTH,
            EXPIRATION_YEAR,
            SECURITY_CODE,
            R.id.edit_text_address_first_name,
            R.id.edit_text_address_last_name,
            R.id.edit_text_address_address,
            R.id.spinner_address_country,
            R.id.edit_text_address_city,
            R.id.spinner_address_state,
            R.id.edit_text_address_zip,
            R.id.edit_text_address_phone};

    // Verification type for each entry of REQUIRED_VERIFICATION, in the same order.
    private static final int[] VERIFICATION_TYPES = {
            7,
            4,
            5,
            6,
            0,
            0,
            0,
            3,
            0,
            3,
            1,
            2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the title is set, the card stub is inflated before ButterKnife.inject and before
        // any field is read, so its views are in the hierarchy for later findViewById lookups.
        setActionBarTitle(R.string.billing_info_title);
        ((ViewStub) findViewById(R.id.view_stub_credit_card)).inflate();
        findViewById(R.id.button_buy_with_google_bottom).setVisibility(View.GONE);
        // Bind all of the views and events with butterknife.
        ButterKnife.inject(this);

        toggleAllGoogleWalletBranding();

        // showHideOtherPaymentMethods reports whether the other payment options are visible. When
        // they are, the base layout's top divider is hidden.
        boolean isOtherPaymentsShowing = CreditCardHelper.showHideOtherPaymentMethods(this, false);
        if(isOtherPaymentsShowing){
            //Hide the one from Base.
            findViewById(R.id.top_divider).setVisibility(View.GONE);
        }


    }

    @Override
    protected View.OnClickListener confirmClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until the base activity reports the form as confirmable. The
                // overlay is shown before the request is queued.
                if (isConfirmEnabled()) {
                    showProgressOverlay(R.string.billing_add_progress_overlay_message);

                    // Run the request through RequestHelper, which handles the user token.
                    RequestHelper.doUserRequest(new Runnable() {
                        @Override
                        public void run() {
                            CreditCardParams params = new CreditCardParams();
                            params.firstName = getEditTextString(R.id.edit_text_address_first_name);
                            params.lastName = getEditTextString(R.id.edit_text_address_last_name);
                            params.address = getEditTextString(R.id.edit_text_address_address);
                            params.city = getEditTextString(R.id.edit_text_address_city);
                            CountriesResponse.State state = getSelectedState();
                            // A missing state or country selection is sent as an empty code rather
                            // than null.
                            params.state = (state != null) ? state.getCode() : "";
                            params.zip = getEditTextString(R.id.edit_text_address_zip);
                            CountriesResponse.Country country = getSelectedCountry();
                            params.country = (country != null) ? country.getCode() : "";
                            params.phone = formatPhoneNumber();
                            params.cardNumber = getEditTextString(CREDIT_CARD);
                            params.cvv = getEditTextString(SECURITY_CODE);
                            params.expirationMonth = getEditTextString(EXPIRATION_MONTH);
                            // The year field is prefixed with "20", so an entry of "27" is sent as
                            // "2027".
                            StringBuilder builder = new StringBuilder();
                            builder.append("20");
                            builder.append(getEditTextString(EXPIRATION_YEAR));
                            params.expirationYear = builder.toString();
                            params.company = getEditTextString(R.id.edit_text_address_company);
                            params.address2 = getEditTextString(R.id.edit_text_address_address_2);
                            // The primary flag is sent as an integer: 1 when the checkbox is
                            // ticked, 0 otherwise.
                            params.isPrimary = ((CheckBox) findViewById(R.id.checkbox_address)).isChecked() ? 1 : 0;

                            getSecureApi().addCreditCard(params,
                                    new ApiCallback<AddCreditCardResponse>() {
                                        @Override
                                        public void onSuccess(AddCreditCardResponse apiResponse, Response response) {
                                            // The new card goes out on the bus instead of
                                            // finishing here. sendResultAndFinish below receives
                                            // it only while this activity is registered, between
                                            // onResume and onPause.
                                            BusProvider.getInstance().post(new AddressAddedEvent(apiResponse.creditCard));
                                        }

                                        @Override
                                        public void onFailure(AddCreditCardResponse apiResponse, RetrofitError re) {
                                            // Error message is in apiResponse.
                                            showErrorCrouton(apiResponse);
                                        }
                                    });
                        }
                    });
                }
            }
        };
    }

    //region Event Subscribers

    // Subscribers that handle BusEvents.  Remember to add @Subscribe annotation!

    @Subscribe
    public void sendResultAndFinish(AddressAddedEvent event) {
        // Passes the card carried by the event, which is the card from the add-card response, to
        // the base class's sendResultAndFinish overload.
        sendResultAndFinish(event.getAddress());
    }

    //endregion

    @Override
    protected int[] getRequiredResIds() {
        return REQUIRED_VERIFICATION;
    }

    @Override
    protected int getVerificationType(int i) {
        // Types are looked up by position, not by id, so i must be an index into
        // REQUIRED_VERIFICATION.
        return VERIFICATION_TYPES[i];
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause means any event posted while paused, including a late
        // AddressAddedEvent, reaches no subscriber here.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    /*
    * Screen name, which differs in checkout mode.
    */
    @Override
    public String getScreenName() {
        return isCheckoutMode ? getString(R.string.screen_name_checkout_billing_details) : getString(R.string.screen_name_billing_details);
    }


    /**
     * Handles a click on the Google Wallet button at the top of the screen.
     */
    @OnClick(R.id.button_buy_with_google_top)
    protected void onBuyWithGoogleClick(){
        // Logs the tap with the billing-info analytics strings, then leaves the wallet flow to the
        // base class's onBuyWithGoogleClick(Activity).
        AnalyticsHelper.trackEvent(
                this,
                R.string.event_gw_billing_info,
                R.string.event_gw_buy_with_google_wallet,
                R.string.event_gw_tapped,
                null);

        super.onBuyWithGoogleClick(this);
    }


    /**
     * For paypal event to add as card when user clicks on paypal button
     */
    @OnClick(R.id.paypalAddButton)
    @Optional
    void onCheckoutWithPayPal() {
        // Only the first analytics string depends on checkout mode.
        if (isCheckoutMode){
            AnalyticsHelper.trackEvent(
                    this,
                    R.string.event_checkout,
                    R.string.event_paypal_add,
                    R.string.event_paypal_label_select,
                    null);
        }
        else {
            AnalyticsHelper.trackEvent(
                    this,
                    R.string.event_billing_info,
                    R.string.event_paypal_add,
                    R.string.event_paypal_label_select,
                    null);
        }

        Intent intent = new Intent(this,
                PayPalWebActivity.class);

        // The checkout_mode extra is added only in checkout mode; otherwise it is absent rather
        // than false.
        if (isCheckoutMode){
            intent.putExtra("checkout_mode", true);
        }

        // REQUEST_PAYPAL routes the answer to the PayPal case in onActivityResult.
        startActivityForResult(intent, PayPalWebActivity.REQUEST_PAYPAL);
    }

    /**
     * Handles the result from PayPal; other requests go to the base class.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result returns before the switch, so the base class never sees canceled
        // results either.
        if (resultCode == RESULT_CANCELED){
            // Do nothing. User canceled this call.
            return;
        }

        switch (requestCode) {
            // Request code 0 is consumed here and is not passed to the base class.
            case 0:
                break;
            case PayPalWebActivity.REQUEST_PAYPAL:
                String message;
                // On success the card from the payment_method_result extra is forwarded under the
                // result extra with RESULT_OK. If that extra is absent, the activity still
                // finishes with RESULT_OK but without a card.
                if (resultCode == PayPalWebActivity.RESULT_PAYPAL_SUCCESS) {
                    Intent paypalIntent = new Intent();
                    ListOfCreditCards.CreditCard card = (ListOfCreditCards.CreditCard) data.getSerializableExtra("payment_method_result");
                    if (card != null) {
                        paypalIntent.putExtra("result", card);
                    }
                    setResult(RESULT_OK, paypalIntent);
                    finish();
                } else {
                    // Any other non-canceled PayPal result keeps the screen open and posts an
                    // error-styled ShowCroutonEvent.
                    message = getString(R.string.billing_info_paypal_error);
                    BusProvider.getInstance().post(new ShowCroutonEvent(message, CroutonHelper.STYLE_ERROR));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
