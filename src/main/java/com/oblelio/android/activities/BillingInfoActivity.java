/*
 * Shows the user's saved payment methods and lets the user add one, make one primary or delete
 * one. The list is fetched from the secure API through RequestHelper and arrives as a
 * CreditCardReceivedEvent on the bus. It is shown through a BillingAdapter, whose items are saved
 * into and restored from the instance state. Adding goes to BillingDetailActivity, started with
 * the base list's event code, or to PayPalWebActivity with code 100. An add result under code 100
 * reloads the list, and in checkout mode a single resulting card is returned to the caller at
 * once. Make-primary and delete requests post MakePrimaryEvent or DeleteEvent on success, and the
 * handlers for those events update the adapter.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import butterknife.OnClick;
import butterknife.Optional;

import com.oblelio.android.R;
import com.oblelio.android.adapters.BillingAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.PaymentMethodParams;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.CreditCardReceivedEvent;
import com.oblelio.android.events.DeleteEvent;
import com.oblelio.android.events.LoadingEvent;
import com.oblelio.android.events.MakePrimaryEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BillingInfoActivity extends BaseAddressListActivity {

    /**
     * Bundle key under which the shown card list is saved.
     */
    private static final String CREDIT_CARDS = "creditCards";

    // Set when a card was just added, so that checkout can finish with it once the list is reloaded.
    private boolean isCardAdded = Boolean.FALSE;

    /**
     * Stays null until the first list is shown, which is why most handlers below check it.
     */
    BillingAdapter adapter;

    //region Base Activity Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((CustomTextView) findViewById(R.id.reason)).setText(R.string.billing_info_empty);

        toggleAllGoogleWalletBranding();

        CreditCardHelper.showHideOtherPaymentMethods(this, false);

    }

    @Override
    protected void populateList() {
        // After a restore the adapter already holds the saved list, so the network fetch is
        // skipped and the loading helper is told that loading has finished.
        if (!stateRestored) {
            getCreditCards();
        } else {
            loadingHelper.finishedLoading();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before a list has been shown, so a later recreation fetches from the
        // network again.
        if (adapter != null) {
            ListOfCreditCards creditCards = new ListOfCreditCards(adapter.getItemList());
            outState.putSerializable(CREDIT_CARDS, creditCards);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ListOfCreditCards creditCards = (ListOfCreditCards)
                    savedInstanceState.getSerializable(CREDIT_CARDS);
            if (creditCards != null) {
                // stateRestored is set only when a saved list exists; this flag is what makes
                // populateList skip the fetch.
                this.stateRestored = true;
                setListAdapter(creditCards.getCreditCards());
            }
        }
    }

    //endregion

    //region Event Subscribers

    // Subscribers that handle BusEvents.  Remember to add @Subscribe annotation!

    @Subscribe
    public void setListAdapter(CreditCardReceivedEvent event) {
        List<ListOfCreditCards.CreditCard> creditCards = event.getCreditCards();

        // In checkout, a freshly added only card finishes the selection right away
        if (isCheckoutMode && creditCards != null && creditCards.size() == 1 && isCardAdded) {
            // All four conditions must hold. For example, adding the first card in checkout gives
            // a one-item list that is returned at once, while with two cards the list is shown so
            // the user can choose.
            ListOfCreditCards.CreditCard creditCard = creditCards.get(0);

            Intent intent = new Intent();
            intent.putExtra("selected_option", creditCard);

            // A card whose paymentMethodType is "p" is returned with RESULT_PAYPAL_SUCCESS and any
            // other with RESULT_OK, both under the selected_option extra.
            if("p".equals(creditCard.paymentMethodType)) {
                setResult(PayPalWebActivity.RESULT_PAYPAL_SUCCESS, intent);
            }
            else{
                setResult(RESULT_OK, intent);
            }

            finish();
        } else {
            setListAdapter(creditCards);
        }
        //Make sure to turn this off.
        isCardAdded = Boolean.FALSE;
    }

    //endregion

    //region List Management

    private void setListAdapter(List<ListOfCreditCards.CreditCard> creditCards) {
        // A fresh adapter is built for every list, so changes made earlier through makePrimary or
        // removeItem are replaced by the new data.
        adapter = new BillingAdapter(creditCards);
        ((ListView) findViewById(R.id.list_view_base)).setAdapter(adapter);
    }

    @Override
    protected void startActivityForResult(int eventCode, int position) {
        Intent i = new Intent(this, BillingDetailActivity.class);
        // showPrimary is true only when at least one card is already listed. The wallet-checkout
        // flag is copied from the incoming intent and defaults to false.
        i.putExtra("showPrimary", adapter != null && adapter.getCount() > 0);
        i.putExtra("is_checkout_mode", isCheckoutMode);
        if(getIntent() != null){
            i.putExtra("IS_GOOGLE_WALLET_CHECKOUT",
                    getIntent().getBooleanExtra("IS_GOOGLE_WALLET_CHECKOUT", Boolean.FALSE));
        }
        // The position argument is not passed on; eventCode becomes the request code that
        // onActivityResult sees.
        this.startActivityForResult(i, eventCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A card (or PayPal) was added: reload the list so that checkout can continue with it.
        if ((resultCode == RESULT_OK || resultCode == PayPalWebActivity.RESULT_PAYPAL_SUCCESS) && requestCode == 100) {
            Bundle bundle = data.getExtras();
            ListOfCreditCards.CreditCard creditCard = (ListOfCreditCards.CreditCard) bundle.getSerializable("result");

            // isCardAdded is set before populateList, so the CreditCardReceivedEvent from that
            // reload can finish checkout. Code 100 also covers the PayPal flow, which answers with
            // RESULT_PAYPAL_SUCCESS.
            isCardAdded = Boolean.TRUE;

            populateList();

        }
        else if(resultCode != RESULT_OK && didSkipList) {

            /*
             * Nothing was added and the list was skipped, so leave this screen as well.
             */
            this.finish();
        }


        // The base class sees every result, including one that has just finished this activity or
        // started a reload.
        super.onActivityResult(requestCode, resultCode, data);
    }


    //endregion

    //region GetCreditCards

    private void getCreditCards() {

        // Run the request through RequestHelper, which handles the user token.
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {

                // The access token is read inside the runnable, at the time RequestHelper runs it.
                getSecureApi().getCreditCards(User.getInstance().getUserAccessToken(),new ApiCallback<PaymentMethodsResponse>() {
                            @Override
                            public void onSuccess(PaymentMethodsResponse apiResponse, Response response) {
                                // Code 100 matches loadingHelper.register(100) in onResume. The
                                // event is posted on both success and failure, so loading ends
                                // either way.
                                BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK,100));
                                // A null or empty list posts no CreditCardReceivedEvent. The
                                // adapter then keeps its previous contents, and isCardAdded is not
                                // reset.
                                if(apiResponse.paymentMethods.getCreditCards() != null && apiResponse.paymentMethods.getCreditCards().size() > 0){
                                    BusProvider.getInstance().post(new CreditCardReceivedEvent(apiResponse.paymentMethods.getCreditCards()));
                                }
                            }
                            @Override
                            public void onFailure(PaymentMethodsResponse apiResponse, RetrofitError re) {
                                // Error message is in apiResponse.
                                showErrorCrouton(apiResponse, R.string.api_standard_error);
                                BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK,100));
                            }
                        });

            }
        });

    }

    //endregion

    //region Make Primary

    @Override
    protected void makePrimary(final int position) {

        // Ignore positions outside the list.
        if (adapter != null && position < adapter.getCount()) {
            // Only positions below the adapter's count reach here. The card's id and payment type
            // identify it to the server.
            ListOfCreditCards.CreditCard creditCard = adapter.getItem(position);

            final PaymentMethodParams paymentMethodParams = new PaymentMethodParams(creditCard.id);
            paymentMethodParams.type = creditCard.paymentMethodType;
            // The spinner is turned on here and turned off in both callbacks.
            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));

            // Run the request through RequestHelper, which handles the user token.
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    getSecureApi().makeCreditCardPrimary(paymentMethodParams,
                            new ApiCallback<PaymentMethodsResponse>() {
                                @Override
                                public void onSuccess(PaymentMethodsResponse apiResponse, Response response) {
                                    // The list changes only after the server accepts the request,
                                    // through the MakePrimaryEvent handler below.
                                    BusProvider.getInstance().post(new MakePrimaryEvent(position));
                                    BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
                                }

                                @Override
                                public void onFailure(PaymentMethodsResponse apiResponse, RetrofitError re) {
                                    // Error message is in apiResponse.
                                    showErrorCrouton(apiResponse);
                                    BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
                                }
                            });
                }
            });
        }
    }

    @Subscribe
    public void makePrimary(MakePrimaryEvent event) {
        // adapter may not be set yet.
        if (adapter != null) {
            adapter.makePrimary(event.getPosition());
        }
    }

    @Override
    protected boolean isPrimary(int position) {
        // Reports false when no list has been shown yet.
        return (adapter != null) ?
                adapter.getItem(position).isPrimary :
                false;
    }

    //endregion

    //region Delete

    @Override
    protected void delete(final int position) {
        // The position travels as the dialog's id and 100 as its event code. deleteConfirmed
        // checks that code to pick out this dialog's answer.
        ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(
                R.string.billing_dialog_delete_title,
                R.string.billing_dialog_delete_message,
                position,
                100);
        dialog.show(getSupportFragmentManager(), "deleteConfirmationDialog");
    }

    @Subscribe
    public void deleteConfirmed(ConfirmationDialogEvent event) {
        if (event.isConfirmed() && event.getEventCode() == 100) {
            showProgressOverlay(R.string.address_deleting);

            // The position comes back as the event id, and the card at that position is read from
            // the adapter at confirm time.
            final int position = (int) event.getId();
            final ListOfCreditCards.CreditCard toDelete = adapter.getItem(position);
            final PaymentMethodParams paymentMethodParams = new PaymentMethodParams(toDelete.id);
            paymentMethodParams.type = toDelete.paymentMethodType;
            // Run the request through RequestHelper, which handles the user token.
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    getSecureApi().removeCreditCard(paymentMethodParams,new ApiCallback<BaseResponse>() {
                        @Override
                        public void onSuccess(BaseResponse apiResponse, Response response) {
                            // The item is removed only after the server succeeds, through the
                            // DeleteEvent handler below.
                            BusProvider.getInstance().post(new DeleteEvent(position));
                        }
                        @Override
                        public void onFailure(BaseResponse apiResponse, RetrofitError re) {
                            // Error message is in apiResponse.
                            showErrorCrouton(apiResponse);
                        }
                    });
                }
            });
        }
    }

    @Subscribe
    public void delete(DeleteEvent event) {
        // adapter may not be set yet.
        if (adapter != null) {
            adapter.removeItem(event.getPosition());
        }
    }

    //endregion

    //region Inherited

    @Override
    protected int getMenuItemTitleResId() {
        return R.string.billing_info_add_title;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onPause() {
        // Both the bus and the loading helper are unregistered before super, so no list, primary
        // or delete events arrive while paused.
        BusProvider.getInstance().unregister(this);
        loadingHelper.unregister();
        super.onPause();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        // The loading helper listens for code 100, the code that getCreditCards posts.
        loadingHelper.register(100);
        super.onResume();
    }

    //endregion

    //region Google Checkout GeneratedMethods

    /**
     * Screen name, which differs in checkout mode.
     */
    @Override
    public String getScreenName() {
        return isCheckoutMode ? getString(R.string.screen_name_checkout_billing) : getString(R.string.screen_name_billing_list);
    }

    @OnClick(R.id.button_buy_with_google_top)
    protected void onBuyWithGoogleClick() {
        // Track the Google Wallet tap
        AnalyticsHelper.trackEvent(
                this,
                R.string.event_gw_billing_info,
                R.string.event_gw_buy_with_google_wallet,
                R.string.event_gw_tapped,
                null);
        super.onBuyWithGoogleClick(this);
    }

    //endregion

    //region PayPal Generated Methods

    /**
     * For paypal event to add as card when user clicks on paypal button
     */
    @OnClick(R.id.paypalAddButton)
    @Optional
    void onCheckoutWithPayPal() {
        // Only the first analytics string depends on checkout mode.
        if (isCheckoutMode) {
            AnalyticsHelper.trackEvent(
                    this,
                    R.string.event_checkout,
                    R.string.event_paypal_add,
                    R.string.event_paypal_label_select,
                    null);
        } else {
            AnalyticsHelper.trackEvent(
                    this,
                    R.string.event_billing_info,
                    R.string.event_paypal_add,
                    R.string.event_paypal_label_select,
                    null);
        }

        Intent intent = new Intent(this,
                PayPalWebActivity.class);

        if (isCheckoutMode) {
            intent.putExtra("checkout_mode", true);
        }

        // This starts with 100 rather than PayPalWebActivity.REQUEST_PAYPAL. A
        // RESULT_PAYPAL_SUCCESS answer therefore takes the add branch of onActivityResult and
        // reloads the list.
        startActivityForResult(intent, 100);
    }


    //endregion
}
