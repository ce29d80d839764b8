/*
 * Base activity for Google Wallet checkout screens. It builds a GoogleApiClient in onCreate,
 * connects it in onStart and disconnects it in onStop, and keeps the MaskedWallet across
 * recreation through the saved-instance Bundle. A failed connection goes to onConnectionFailed,
 * which stores the result and passes control to resolveUnsuccessfulConnectionResult. Subclasses
 * turn the masked wallet's shipping address into API parameters with getShippingAddressParams,
 * send it with addNewAddress, and report Wallet error codes through handleGoogleWalletError.
 */
package com.oblelio.android.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wallet.Address;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.WalletConstants;
import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.ShippingAddressParams;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.events.AddressAddedEvent;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.GoogleWalletHelper;
import com.oblelio.android.utils.RequestHelper;

import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseGoogleWalletActivity extends BaseTimerActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = BaseGoogleWalletActivity.class.getSimpleName();
    /**
     * Country codes accepted for Google Wallet: the list holds only the US code, and Arrays.asList
     * makes it fixed-size.
     */
    public static final List<String> VALID_GW_COUNTRY_CODES = Arrays.asList("US");

    protected GoogleApiClient mGoogleWalletClient;

    protected MaskedWallet mMaskedWallet;
    protected FullWallet mFullWallet;

    protected ConnectionResult mConnectionResult;

    /**
     * Static, so every instance of every subclass shares it. It starts at 0 and is sent as the
     * validate value of each new address. It becomes 1 after an add succeeds and goes back to 0
     * after a failed add.
     */
    protected static int shippingAddressValidateParam = 0;

    protected boolean mIsPreAuthed = false;

    protected BaseGoogleWalletActivity() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoogleWalletClient = GoogleWalletHelper.getApiClient(this);

        if(savedInstanceState != null) {
            // Restores the wallet that onSaveInstanceState stored; mFullWallet is not saved, so it
            // starts out null after recreation.
            mMaskedWallet = savedInstanceState.getParcelable(WalletConstants.EXTRA_MASKED_WALLET);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(WalletConstants.EXTRA_MASKED_WALLET, mMaskedWallet);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so the client is connected only between onStart and
        // onStop.
        mGoogleWalletClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleWalletClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) { }

    public void onDisconnected() { }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "ERROR " + result.toString());
        // The result is stored first because resolveUnsuccessfulConnectionResult reads the field
        // rather than taking a parameter.
        mConnectionResult = result;
        resolveUnsuccessfulConnectionResult();
    }

    @Override
    public void onConnectionSuspended(int i) { }

    /**
     * Chooses one of four outcomes for the stored failure: start the platform's resolution under
     * REQUEST_CODE_RESOLVE_ERR, show a Play Services error dialog for user-recoverable codes, call
     * reconnect() for network and internal errors, or call handleError for any other code.
     * mConnectionResult must be non-null on entry.
     */
    protected void resolveUnsuccessfulConnectionResult() {
        if(mConnectionResult.hasResolution()) {
            try {
                mConnectionResult.startResolutionForResult(this, GoogleWalletHelper.REQUEST_CODE_RESOLVE_ERR);
            }
            catch(IntentSender.SendIntentException ignored) {
                // If the resolution intent cannot be sent, the failure is treated the same way as
                // a network error.
                reconnect();
            }
        }
        else {
            int errorCode = mConnectionResult.getErrorCode();
            if(GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, GoogleWalletHelper.REQUEST_CODE_RESOLVE_ERR,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the dialog retries the connection at once, so the
                                // client is not left disconnected.
                                mGoogleWalletClient.connect();
                            }
                        });
                dialog.show();
            }
            else {
                switch(errorCode) {
                    case ConnectionResult.NETWORK_ERROR:
                    case ConnectionResult.INTERNAL_ERROR:
                        reconnect();
                        break;
                    default:
                        handleError(errorCode);
                }
            }
        }
        // Cleared on every path, including after a dialog is shown, so the same result cannot be
        // resolved twice.
        mConnectionResult = null;
    }

    /**
     * Passes ERROR_CODE_SERVICE_UNAVAILABLE to handleError. With the default handleError this only
     * logs, so what follows depends on a subclass's override.
     */
    private void reconnect() {
        handleError(WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE);
    }

    /**
     * Reads mMaskedWallet without a null check, so the masked wallet must be set before this is
     * called.
     */
    protected ShippingAddressParams getShippingAddressParams() {
        ShippingAddressParams params = new ShippingAddressParams();
        Address address = mMaskedWallet.getShippingAddress();

        String name = address.getName();
        // The name is split at its first space: "Ann Lee Smith" gives idx 3, first name "Ann" and
        // last name "Lee Smith". With no space, or a space only at index 0, idx stays at or below
        // 0, so both names keep the whole string; "Smith" becomes both first and last name.
        int idx = -1;
        if(name.contains(" ")) {
            idx = name.indexOf(" ");
        }
        String firstName = name;
        String lastName = name;
        if(idx > 0) {
            firstName = name.substring(0, idx).trim();
            lastName = lastName.substring(idx).trim();
        }

        params.name = getString(R.string.gw_shipping_location_name);
        params.firstName = firstName;
        params.lastName = lastName;
        params.address = address.getAddress1();
        params.city = address.getCity();
        params.state = address.getState();
        params.zip = address.getPostalCode();
        params.country = address.getCountryCode();
        params.phone = address.getPhoneNumber();
        params.company = address.getCompanyName();
        params.address2 = address.getAddress2();
        // Every Wallet address is sent as the primary address with "google" as its source, and the
        // shared static flag sets whether it is validated.
        params.isPrimary = 1;
        params.validate = shippingAddressValidateParam;
        params.addressSource = "google";

        return params;
    }

    /**
     * Runs the request through RequestHelper.doUserRequest and reports the result only on the bus.
     * Subscribers get an AddressAddedEvent carrying the new address on success, or the
     * RetrofitError on failure.
     */
    protected void addNewAddress() {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().addShippingAddress(getShippingAddressParams(), new ApiCallback<ShippingAddress>() {
                    @Override
                    public void onSuccess(ShippingAddress apiResponse, Response response) {
                        // After one successful add, later addresses from any instance are sent
                        // with validate set to 1.
                        shippingAddressValidateParam = 1;
                        BusProvider.getInstance().post(new AddressAddedEvent(apiResponse.address));
                    }

                    @Override
                    public void onFailure(ShippingAddress apiResponse, RetrofitError re) {
                        shippingAddressValidateParam = 0;
                        showErrorCrouton(apiResponse);
                        BusProvider.getInstance().post(new AddressAddedEvent(re));
                    }

                    @Override
                    protected boolean shouldDismissProgressIndicatorOnSuccess() {
                        return false;
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void handleError(int errorCode) {
        Log.d(TAG, "ERROR (" + errorCode + ")");
    }

    /**
     * Maps a Wallet error code to one analytics event and one log line. Every case except
     * INVALID_TRANSACTION also shows an error crouton naming the code. Unrecognised codes fall to
     * the default branch, whose message includes the raw number.
     */
    protected void handleGoogleWalletError(int errorCode) {
        switch (errorCode) {
            case WalletConstants.ERROR_CODE_MERCHANT_ACCOUNT_ERROR:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_merchant_account_error, null);
                Log.d(TAG, "ERROR ERROR_CODE_MERCHANT_ACCOUNT_ERROR");
                showErrorCrouton("ERROR_CODE_MERCHANT_ACCOUNT_ERROR");
                break;
            case WalletConstants.ERROR_CODE_INVALID_TRANSACTION:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_invalid_transaction, null);
                Log.d(TAG, "ERROR Failed INVALID_TRANSACTION");

                // An invalid transaction sends the user back to CartActivity with the
                // init_google_wallet_from_other_view extra. FLAG_ACTIVITY_CLEAR_TOP closes
                // activities stacked above a cart screen that is already running.
                Intent intent = new Intent(BaseGoogleWalletActivity.this, CartActivity.class);
                intent.putExtra("init_google_wallet_from_other_view", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case WalletConstants.ERROR_CODE_SPENDING_LIMIT_EXCEEDED:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_spending_limit_exceeded, null);
                Log.d(TAG, "ERROR SPENDING LIMIT EXCEEDED (CODE: " + errorCode + ")");
                showErrorCrouton("SPENDING LIMIT EXCEEDED (CODE: " + errorCode + ")");
                break;
            case WalletConstants.ERROR_CODE_BUYER_ACCOUNT_ERROR:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_buyer_account_error, null);
                Log.d(TAG, "ERROR ERROR_CODE_BUYER_ACCOUNT_ERROR");
                showErrorCrouton("ERROR_CODE_BUYER_ACCOUNT_ERROR");
                break;
            case WalletConstants.ERROR_CODE_INVALID_PARAMETERS:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_invalid_parameters, null);
                Log.d(TAG, "ERROR ERROR_CODE_INVALID_PARAMETERS");
                showErrorCrouton("ERROR_CODE_INVALID_PARAMETERS");
                break;
            case WalletConstants.ERROR_CODE_AUTHENTICATION_FAILURE:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_authentication_failure, null);
                Log.d(TAG, "ERROR ERROR_CODE_AUTHENTICATION_FAILURE");
                showErrorCrouton("ERROR_CODE_AUTHENTICATION_FAILURE");
                break;
            case WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_service_unavailable, null);
                Log.d(TAG, "ERROR ERROR_CODE_SERVICE_UNAVAILABLE");
                showErrorCrouton("ERROR_CODE_SERVICE_UNAVAILABLE");
                break;
            case WalletConstants.ERROR_CODE_UNSUPPORTED_API_VERSION:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_unsupported_api_version, null);
                Log.d(TAG, "ERROR ERROR_CODE_UNSUPPORTED_API_VERSION");
                showErrorCrouton("ERROR_CODE_UNSUPPORTED_API_VERSION");
                break;
            default:
                AnalyticsHelper.trackEvent(this, R.string.event_checkout, R.string.gw_buy_with_google_wallet, R.string.gw_error_unknown, null);
                Log.d(TAG, "ERROR UNKNOWN ERROR (CODE: " + errorCode + ")");
                showErrorCrouton("UNKNOWN ERROR (CODE: " + errorCode + ")");
        }
    }
}
