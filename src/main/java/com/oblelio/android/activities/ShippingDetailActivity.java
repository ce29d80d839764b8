/*
 * Lets the user add a new shipping address or edit an existing one, using the shared address form
 * from the base class. The form is checked against a list of required fields, each with its own
 * check type. Confirm then either edits or adds through the secure API inside a user request.
 * Results are not handled inline: the callbacks post an AddressAddedEvent on the bus, and the
 * subscribed handler returns the address and finishes, so delivery depends on the activity being
 * registered between onResume and onPause. An add first asks the server to validate, and after a
 * failure the next add skips validation.
 */
package com.oblelio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.OnClick;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.ShippingAddressParams;
import com.oblelio.android.api.responses.CountriesResponse;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.events.AddressAddedEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.views.CustomEditText;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShippingDetailActivity extends BaseAddressDetailActivity {

    /**
     * Resource id of the address-name field, the one field this form adds on top of the shared
     * address fields.
     */
    private static final int ADDRESS_NAME = R.id.edit_text_shipping_name;

    /**
     * Fields that must be filled before confirming. The base class walks this array by index, so
     * its order and length must match VERIFICATION_TYPES.
     */
    private static final int[] REQUIRED_VERIFICATION = new int[] {
        R.id.edit_text_shipping_name,
        R.id.edit_text_address_first_name,
        R.id.edit_text_address_last_name,
        R.id.edit_text_address_address,
        R.id.spinner_address_country,
        R.id.edit_text_address_city,
        R.id.spinner_address_state,
        R.id.edit_text_address_zip,
        R.id.edit_text_address_phone,
    };

    /**
     * Check kinds handed to the base class per field. NO_VALIDATION and ZIP_VALIDATION are also
     * sent as the validate value of a request.
     */
    private static final int NO_VALIDATION = 0;
    private static final int ZIP_VALIDATION = 1;
    private static final int SPINNER_VALIDATION = 3;
    private static final int PHONE_VALIDATION = 2;

    /**
     * Parallel to REQUIRED_VERIFICATION. Index 4 (country spinner) and 6 (state spinner) get
     * SPINNER_VALIDATION, 7 (zip) gets ZIP_VALIDATION, 8 (phone) gets PHONE_VALIDATION, and the
     * plain text fields get NO_VALIDATION.
     */
    private static final int[] VERIFICATION_TYPES = new int[REQUIRED_VERIFICATION.length];
    static {
        VERIFICATION_TYPES[0] = NO_VALIDATION;
        VERIFICATION_TYPES[1] = NO_VALIDATION;
        VERIFICATION_TYPES[2] = NO_VALIDATION;
        VERIFICATION_TYPES[3] = NO_VALIDATION;
        VERIFICATION_TYPES[4] = SPINNER_VALIDATION;
        VERIFICATION_TYPES[5] = NO_VALIDATION;
        VERIFICATION_TYPES[6] = SPINNER_VALIDATION;
        VERIFICATION_TYPES[7] = ZIP_VALIDATION;
        VERIFICATION_TYPES[8] = PHONE_VALIDATION;
    }

    /**
     * Validate flag for the next add request. Being static, it outlives a single activity
     * instance. It starts at ZIP_VALIDATION, drops to NO_VALIDATION after a failed add, and
     * returns to ZIP_VALIDATION after a successful one.
     */
    private static int shippingAddressValidateParam = ZIP_VALIDATION;

    @Override
    public String getScreenName() {
        // The checkout flow and the account flow report separate screen names.
        return isCheckoutMode ? getString(R.string.screen_name_checkout_shipping_details)
                : getString(R.string.screen_name_shipping_details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.shipping_info_add_title);

        // The bottom Google Wallet button may be absent from the layout, hence the null check
        // before hiding it.
        ImageButton buttonBuyWithGoogleWallet = (ImageButton) findViewById(R.id.button_buy_with_google_bottom);
        if(buttonBuyWithGoogleWallet != null){
            buttonBuyWithGoogleWallet.setVisibility(View.GONE);
        }

        toggleAllGoogleWalletBranding();
        CreditCardHelper.showHideOtherPaymentMethods(this, true);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Runs after the base setup, so the name field is filled from the same address the base
        // class loaded.
        setupAddressNameView();
    }

    @Override
    protected void setupMakePrimaryViews() {
        super.setupMakePrimaryViews();
        ((CustomTextView) findViewById(R.id.text_view_address_make_primary)).setText(R.string.shipping_add_make_primary);
    }

    private void setupAddressNameView() {
        CustomEditText addressNameView = getEditText(ADDRESS_NAME);
        // There is nothing to fill for a new address (address is null) or when the layout has no
        // name field.
        if (addressNameView != null && address != null) {
            addressNameView.setText(address.name);
        }
    }

    @Override
    protected View.OnClickListener confirmClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the form fails the confirm check. isStartedForEdit then
                // decides between editing and adding.
                if (isConfirmEnabled()) {
                    if (isStartedForEdit()) {
                        editAddress();
                    } else {
                        addNewAddress();
                    }
                }
            }
        };
    }

    private void editAddress() {
        // The overlay text includes the current value of the name field, read before the request
        // starts.
        showProgressOverlay(getString(R.string.shipping_add_progress_overlay_edit, getEditText(ADDRESS_NAME).getText().toString()));
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                ShippingAddressParams params = getAddressParams();
                params.validate = NO_VALIDATION; // edits are sent without validation
                getSecureApi().editShippingAddress(params, Long.valueOf(getAddress().id), new ApiCallback<ShippingAddress>() {
                    @Override
                    public void onSuccess(ShippingAddress apiResponse, Response response) {
                        // Success only posts the event; the subscribed sendResultAndFinish returns
                        // the address and closes the screen.
                        BusProvider.getInstance().post(new AddressAddedEvent(apiResponse.address));
                    }

                    @Override
                    public void onFailure(ShippingAddress apiResponse, RetrofitError re) {
                        showErrorCrouton(apiResponse);
                    }
                });
            }
        });
    }

    private void addNewAddress() {
        showProgressOverlay(R.string.shipping_add_progress_overlay_message);
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().addShippingAddress(getAddressParams(), new ApiCallback<ShippingAddress>() {
                    @Override
                    public void onSuccess(ShippingAddress apiResponse, Response response) {
                        shippingAddressValidateParam = ZIP_VALIDATION; // this reset the flag value
                        BusProvider.getInstance().post(new AddressAddedEvent(apiResponse.address));
                    }

                    @Override
                    public void onFailure(ShippingAddress apiResponse, RetrofitError re) {
                        shippingAddressValidateParam = NO_VALIDATION; // so validation is skipped for the next call
                        showErrorCrouton(apiResponse);
                        // fill the form with the address returned by the validation
                        if(apiResponse != null && apiResponse.validateAddress != null) {
                            // Example: the first add sends validate=1, and the server rejects it
                            // and returns an address. The form is refilled with that address
                            // through retainAddress and setupViews, and confirm is rechecked. The
                            // user's next confirm then sends validate=0.
                            retainAddress(apiResponse.validateAddress);
                            setupViews();
                            validateConfirm();
                        }
                    }
                });
            }
        });
    }
    /**
     * Reads every form field into request params. A missing state or country selection is sent as
     * an empty code, and the checkbox maps to isPrimary 1 or 0. validate comes from the shared
     * flag, so editAddress overrides it after this call.
     */
    private ShippingAddressParams getAddressParams() {
        ShippingAddressParams params = new ShippingAddressParams();
        params.name = getEditTextString(ADDRESS_NAME);
        params.firstName = getEditTextString(R.id.edit_text_address_first_name);
        params.lastName = getEditTextString(R.id.edit_text_address_last_name);
        params.address = getEditTextString(R.id.edit_text_address_address);
        params.city = getEditTextString(R.id.edit_text_address_city);
        CountriesResponse.State state = getSelectedState();
        params.state = state != null ? state.getCode() : "";
        params.zip = getEditTextString(R.id.edit_text_address_zip);
        CountriesResponse.Country country = getSelectedCountry();
        params.country = country != null ? country.getCode() : "";
        params.phone = formatPhoneNumber();
        params.company = getEditTextString(R.id.edit_text_address_company);
        params.address2 = getEditTextString(R.id.edit_text_address_address_2);
        CheckBox primaryCheck = (CheckBox) findViewById(R.id.checkbox_address);
        params.isPrimary = primaryCheck.isChecked() ? 1 : 0;
        // Request validation the first time we try to add an address
        params.validate = shippingAddressValidateParam;
        return params;
    }

    /**
     * Receives the event posted by either request callback and hands its address to the base class
     * to return as the result.
     */
    @Subscribe
    public void sendResultAndFinish(AddressAddedEvent event) {
        sendResultAndFinish(event.getAddress());
    }

    @Override
    protected int[] getRequiredResIds() {
        return REQUIRED_VERIFICATION;
    }

    /**
     * idIndex is a position in REQUIRED_VERIFICATION, so it must be in 0..8.
     */
    @Override
    protected int getVerificationType(int idIndex) {
        return VERIFICATION_TYPES[idIndex];
    }

    @Override
    public void onPause() {
        // Unregistering before super stops bus events from reaching a paused activity, so an
        // AddressAddedEvent posted while paused is not delivered here.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registers before super so that events posted while resuming can reach the subscribers.
        BusProvider.getInstance().register(this);
        super.onResume();
    }
    @OnClick(R.id.button_buy_with_google_top)
    protected void onBuyWithGoogleClick() {

        // Logs the tap as an analytics event, then leaves the wallet flow to the base class.
        AnalyticsHelper.trackEvent(this,
                R.string.event_gw_shipping_info,
                R.string.event_gw_buy_with_google_wallet,
                R.string.event_gw_tapped, null);
        super.onBuyWithGoogleClick(this);
    }
}
