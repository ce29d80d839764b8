/*
 * Shows the user's shipping addresses in a list and lets them add, edit, delete or make one
 * primary. Addresses arrive by two paths at once: a cached list read by LoadTask, and a network
 * request. Each path posts a LoadingEvent with id 101 followed by a
 * ShippingAddressesReceivedEvent, which setListAdapter turns into a ShippingAdapter. Adding and
 * editing happen in ShippingDetailActivity, started with request code 100 or 101, and its result
 * is merged into the adapter. Network callbacks never touch the adapter directly; they post bus
 * events for subscribers to apply, so the activity must be registered between onResume and
 * onPause.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.OnClick;

import com.oblelio.android.R;
import com.oblelio.android.adapters.AddressAdapter;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.params.MakePrimaryParams;
import com.oblelio.android.api.params.UserAuthParams;
import com.oblelio.android.api.responses.BaseAddress;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.events.ConfirmationDialogEvent;
import com.oblelio.android.events.DeleteEvent;
import com.oblelio.android.events.LoadingEvent;
import com.oblelio.android.events.MakePrimaryEvent;
import com.oblelio.android.events.ShippingAddressesReceivedEvent;
import com.oblelio.android.events.ShowProgressSpinnerEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.AnalyticsHelper;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.LocalCache;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.SaveToCacheTask;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShippingInfoActivity extends BaseAddressListActivity {

    /**
     * Bundle key under which the adapter's list is saved and restored.
     */
    private static final String ADDRESSES = "addresses";

    /**
     * Null until a list arrives from the cache, the network or saved state, which is why most
     * methods check it before use.
     */
    ShippingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CustomTextView) findViewById(R.id.reason)).setText(R.string.shipping_info_empty);

        toggleAllGoogleWalletBranding();
        CreditCardHelper.showHideOtherPaymentMethods(this, true);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void populateList() {
        // A list restored from saved state is shown as is. The network fetch is skipped and
        // loading is marked finished at once.
        if (!stateRestored) {
            getShippingAddresses();
        } else {
            loadingHelper.finishedLoading();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without an adapter nothing is saved, and a later restore falls back to fetching.
        if (adapter != null) {
            ListOfShippingAddresses addresses = new ListOfShippingAddresses();
            addresses.addressList = adapter.getItemList();
            outState.putSerializable(ADDRESSES, addresses);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ListOfShippingAddresses addresses =
                    (ListOfShippingAddresses) savedInstanceState.getSerializable(ADDRESSES);

            if (addresses != null) {
                // Set before populateList runs, so that method skips the network request.
                stateRestored = true;
                setListAdapter(addresses.addressList);
            }
        }
    }

    @Subscribe
    public void setListAdapter(ShippingAddressesReceivedEvent event) {
        // The condition reduces to "no adapter yet, or loading already done". While loading is in
        // progress, only the first list to arrive builds the adapter and any later one is ignored.
        // Once loaded, each new list replaces the adapter.
        if ((!loadingHelper.isLoaded() && adapter == null) || loadingHelper.isLoaded()) {
            setListAdapter(event.getShippingAddresses());
        }
        // Tells the helper the cache step is done when this list arrived before loading finished.
        if (!loadingHelper.isLoaded()) {
            loadingHelper.cacheLoaded();
        }
    }

    private void setListAdapter(List<ShippingAddress.Address> shippingAddresses) {
        // Each call builds a new adapter, dropping any item changes held by the old one.
        adapter = new ShippingAdapter(shippingAddresses);
        ((ListView) findViewById(R.id.list_view_base)).setAdapter(adapter);
    }

    @Override
    protected void startActivityForResult(int requestCode, int position) {
        // Extras for ShippingDetailActivity are the request code, isCopiedFromBilling set to true,
        // and the checkout mode.
        Intent intent = new Intent(this, ShippingDetailActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("isCopiedFromBilling", true);
        
        if(getIntent() != null &&
                "selectedCreditCardId" != null &&
                getIntent().getExtras() != null &&
                !StringHelper.isNullOrEmpty(getIntent().getExtras().getString("selectedCreditCardId"))){
            // The selected card id is forwarded only when the launching intent carries a non-empty
            // one.
            intent.putExtra("selectedCreditCardId",
                            getIntent().getExtras().getString("selectedCreditCardId"));
        }
        
        // A position of -1 or past the end opens an empty form; a valid position passes the
        // address to edit.
        if (position >= 0 && adapter != null && position < adapter.getCount()) {
            intent.putExtra("address", adapter.getItem(position));
        }
        // Hides the make-primary option when the list is empty, or when editing (101) with a
        // single address. For example, count 1 with requestCode 101 sends showPrimary false.
        if (adapter != null && (adapter.getCount() == 0
                || (requestCode == 101 && adapter.getCount() == 1))) {
            intent.putExtra("showPrimary", false);
        }

        intent.putExtra("is_checkout_mode", isCheckoutMode);
        startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result must carry the address under the "result" extra, since it is read from data
        // directly.
        if (resultCode == RESULT_OK) {
            ShippingAddress.Address address = (ShippingAddress.Address) data.getExtras().getSerializable("result");

            if (requestCode == 100) {
                // For a new address (100): in checkout with the list skipped, the address is
                // selected at once. Otherwise it is inserted into the adapter, or the list is
                // fetched if no adapter exists yet.
                if (isCheckoutMode && isSkipListMode) {
                    selectItemForCheckout(address);
                } else if (adapter != null) {
                    adapter.insertNew(address);
                } else if (adapter == null) {
                    populateList();
                }
            } else if (requestCode == 101 && adapter != null) {
                // For an edit (101), the adapter is searched by id. If the row is found it is
                // replaced and the primary flag rechecked; otherwise the whole list is fetched
                // again.
                int position = adapter.getItemPositionWithId(address.id);
                if (position > -1) {
                    adapter.setItem(position, address);
                    checkPrimary(address, data, position);
                } else {
                    Log.e(TAG, "Edited Address not found!");
                    populateList();
                }
            }
        } else if (resultCode != RESULT_OK && didSkipList) {
            // Cancelling the detail screen after the list was skipped also closes this screen.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkPrimary(BaseAddress address, Intent data, int position) {
        // Defaults to true, so a result without the extra never moves the primary flag.
        boolean isPrimary = data.getBooleanExtra("isPrimary", true);
        if (address.isPrimary && !isPrimary) {
            // If the edited address was primary but the result says it no longer is, another row
            // becomes primary: the last row, or the one before it when the edited row is last. For
            // example, count 3 and position 2 give 3-2=1; position 0 gives 3-1=2; count 1 and
            // position 0 give 0.
            int newPosition = adapter.getCount() + (adapter.getCount() - 1 ==
                    position && position > 0 ? -2 : -1);
            // Updates the adapter at once, then asks the server to do the same.
            adapter.makePrimary(newPosition);
            makePrimary(newPosition);
        }
    }

    private void getShippingAddresses() {
        // The cache read and the network request run at the same time; setListAdapter decides
        // which list is shown.
        new LoadTask().execute();

        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().getShippingAddresses(User.getInstance().getUserAccessToken(),
                        new ApiCallback<ListOfShippingAddresses>() {
                            @Override
                            public void onSuccess(ListOfShippingAddresses apiResponse, Response response) {
                                // cache async
                                new SaveToCacheTask().execute(new Serializable[]{apiResponse});
                                // On success the LoadingEvent goes out before the list event, the
                                // same order LoadTask uses.
                                BusProvider.getInstance().post(new LoadingEvent(
                                        LoadingEvent.DataType.NETWORK, 101));
                                BusProvider.getInstance().post(new ShippingAddressesReceivedEvent(apiResponse));
                            }

                            @Override
                            public void onFailure(ListOfShippingAddresses apiResponse, RetrofitError re) {
                                showErrorCrouton(apiResponse);
                                // A failure still posts the network LoadingEvent so the loading
                                // state can move on without a list.
                                BusProvider.getInstance().post(new LoadingEvent(
                                        LoadingEvent.DataType.NETWORK, 101));
                            }
                        });
            }
        });
    }

    @Override
    protected void makePrimary(final int position) {
        // Out-of-range positions are ignored. The id is read now, before the asynchronous request
        // runs.
        if (adapter != null && position < adapter.getCount()) {
            final long addressId = adapter.getItemId(position);
            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(true));
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    getSecureApi().makeShippingAddressPrimary(new MakePrimaryParams(), addressId, new ApiCallback<ShippingAddress>() {
                        @Override
                        public void onSuccess(ShippingAddress apiResponse, Response response) {
                            // A successful response whose address is not primary is shown as an
                            // error. The spinner is hidden in both branches and on failure.
                            if (apiResponse.address.isPrimary) {
                                BusProvider.getInstance().post(new MakePrimaryEvent(position));
                            } else {
                                showErrorCrouton(apiResponse);
                            }
                            BusProvider.getInstance().post(new ShowProgressSpinnerEvent(false));
                        }

                        @Override
                        public void onFailure(ShippingAddress apiResponse, RetrofitError re) {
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
        int position = event.getPosition();
        // Applies the server-confirmed primary change to the adapter row.
        adapter.makePrimary(position);
    }

    @Override
    protected boolean isPrimary(int position) {
        // Without an adapter, no row counts as primary.
        return adapter != null ? adapter.getItem(position).isPrimary : false;
    }

    @Override
    protected void delete(final int position) {
        // The row position travels as the dialog id and 100 as its event code; deleteConfirmed
        // matches both.
        ConfirmationDialogFragment confirmationDialog = ConfirmationDialogFragment.newInstance(R.string.shipping_dialog_delete_title, R.string.shipping_dialog_delete_message, position, 100);
        confirmationDialog.show(getSupportFragmentManager(), "deleteConfirmationDialog");
    }

    @Subscribe
    public void deleteConfirmed(ConfirmationDialogEvent event) {
        // Only a confirmed dialog with code 100 deletes, and its id is cast back to the row
        // position.
        if (event.isConfirmed() && event.getEventCode() == 100) {
            showProgressOverlay(R.string.address_deleting);
            final int position = (int)event.getId();
            // The server id is read before the request, so the call targets the row shown when the
            // user confirmed.
            final long addressId = adapter.getItemId(position);
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    getSecureApi().removeShippingAddress(new UserAuthParams(),addressId, new ApiCallback<BaseResponse>() {
                        @Override
                        public void onSuccess(BaseResponse apiResponse, Response response) {
                            // The row is removed only after the server confirms, through the
                            // DeleteEvent subscriber.
                            BusProvider.getInstance().post(new DeleteEvent(position));
                        }

                        @Override
                        public void onFailure(BaseResponse apiResponse, RetrofitError re) {
                            showErrorCrouton(apiResponse);
                        }
                    });
                }
            });
        }
    }

    @Subscribe
    public void delete(DeleteEvent event) {
        int position = event.getPosition();
        adapter.removeItem(position);
    }


    @Override
    protected int getMenuItemTitleResId() {
        return R.string.shipping_info_add_title;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause() {
        // Writes the adapter's current list, including local changes, to the cache in the
        // background so the next LoadTask can show it.
        if (adapter != null) {
            ListOfShippingAddresses addresses = new ListOfShippingAddresses();
            addresses.addressList = adapter.getItemList();
            new SaveToCacheTask().execute(new Serializable[]{addresses});
        }
        BusProvider.getInstance().unregister(this);
        // Unregisters both the bus and the loading helper before super. onResume registers them
        // again with id 101, matching the events the loaders post.
        loadingHelper.unregister();
        super.onPause();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        loadingHelper.register(101);
        super.onResume();
    }
    @Override
    public String getScreenName() {
        // The checkout list and the account list report separate screen names.
        return isCheckoutMode ? getString(R.string.screen_name_checkout_shipping)
                : getString(R.string.screen_name_shipping_list);
    }
    @OnClick(R.id.button_buy_with_google_top)
    protected void onBuyWithGoogleClick() {

        // Logs the tap, then lets the base class handle the wallet flow.
        AnalyticsHelper.trackEvent(this,
                R.string.event_gw_shipping_info,
                R.string.event_gw_buy_with_google_wallet,
                R.string.event_gw_tapped, null );
        super.onBuyWithGoogleClick(this);
    }

    /**
     * Extends the shared address adapter with a lookup by id and a header showing each address
     * name.
     */
    private static class ShippingAdapter extends AddressAdapter {
        public ShippingAdapter(List<ShippingAddress.Address> list) {
            // The raw List cast lets the shipping list be passed where the base adapter's list
            // type is expected.
            super((List) list);
        }

        public int getItemPositionWithId(String addressId) {
            // A linear scan compares the parsed id with each row's item id. It returns -1 when no
            // row matches, which onActivityResult handles by refetching.
            long lookingForId = Long.valueOf(addressId);
            for (int i = 0; i < getCount(); i++) {
                if (getItemId(i) == lookingForId) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected void setupExtraViews(int position, AddressAdapter.ViewHolder holder, ViewGroup parent) {
            ShippingAddress.Address address = (ShippingAddress.Address) getItem(position);
            // The header shows the address name in upper case.
            String name = StringHelper.toUpperCaseSafe(address.name);
            holder.textHeader.setText(name);
        }
    }

    /**
     * Reads the cached shipping list in the background and announces it on the bus.
     */
    private static class LoadTask extends ThreadPoolAsyncTask<Void, Void, ListOfShippingAddresses> {
        @Override
        protected ListOfShippingAddresses doInBackground(Void... params) {
            // Returns null when LocalCache reports the cached copy stale, so nothing is posted and
            // only the network path delivers a list.
            return !LocalCache.isSingletonStale(ListOfShippingAddresses.class, 1) ? (ListOfShippingAddresses) LocalCache.deserializeSingleton(ListOfShippingAddresses.class) : null;
        }

            @Override
            protected void onPostExecute(final ListOfShippingAddresses result) {
                // A cached list posts a CACHED LoadingEvent and then the list, in the same order
                // as the network path.
                if (result != null) {
                    BusProvider.getInstance().post(new LoadingEvent(
                            LoadingEvent.DataType.CACHED, 101));
                    BusProvider.getInstance().post(new ShippingAddressesReceivedEvent(result));
                }
            super.onPostExecute(result);
        }
    }

}
