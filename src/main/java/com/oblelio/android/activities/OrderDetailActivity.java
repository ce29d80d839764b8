/*
 * Shows one order's details: a header with title and info text, the shipping address, billing, the
 * line items, the totals and a photo of the first item. The order data arrives in one of two ways.
 * It comes as serialized extras from the history list, or, when an order id extra is present, from
 * a single-order request whose result is posted on the bus and copied into an Order in
 * onSingleOrderReceived. Both paths end in setupViewLayouts, which fills every view from the
 * shared fields order, payment, title and info. A missing payment makes setupBillingInfo fetch the
 * whole order history, and onBillingInfoReceived then picks the matching entry.
 */
package com.oblelio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.ListOfOrders;
import com.oblelio.android.api.responses.Order;
import com.oblelio.android.api.responses.OrderItem;
import com.oblelio.android.api.responses.SingleOrder;
import com.oblelio.android.events.LoadingEvent;
import com.oblelio.android.events.OrdersReceivedEvent;
import com.oblelio.android.events.SingleOrderReceivedEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.PicassoHelper;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.SummaryHelper;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderDetailActivity extends BaseObleLioActivity {

    /**
     * Extra key whose presence switches the activity into single-order mode: it loads the order by
     * id, and back and up both lead to SalesActivity.
     */
    public static final String ORDER_ID_TO_FETCH = "order_id_to_fetch";
    static final String TAG = OrderDetailActivity.class.getSimpleName();
    /**
     * Caps how many history requests setupBillingInfo starts while payment is still null, counted
     * in requestNumber across all its calls.
     */
    private static final int MAX_REQUESTS = 3;
    /**
     * Ids of the included layouts that getViewFromParent searches within, so child ids shared by
     * the two includes resolve to the right one.
     */
    private static final int ORDER_BILLING = R.id.include_order_billing;
    private static final int ORDER_TITLE = R.id.include_order_title;

    /**
     * Filled by either load path before setupViewLayouts runs; every setup method reads these
     * rather than the intent.
     */
    String title;
    String info;
    Order order;
    Order.Payment payment;

    /**
     * Number of billing requests already started; compared against MAX_REQUESTS.
     */
    private int requestNumber;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail, true, false, savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(ORDER_ID_TO_FETCH)) {
                // The default of -1 fails the orderId > 0 check in loadOrderFromId, so a bad id
                // requests nothing and leaves the views unfilled.
                loadOrderFromId(intent.getLongExtra(ORDER_ID_TO_FETCH, -1));
            } else {
                // These extras come from OrderHistoryActivity.onItemClick; PAYMENTS is left out
                // there when it had no payments, so payment stays null and setupBillingInfo
                // requests it.
                order = (Order) intent.getExtras().getSerializable(OrderHistoryActivity.ORDER);
                payment = (Order.Payment) intent.getExtras().getSerializable(OrderHistoryActivity.PAYMENTS);
                title = intent.getExtras().getString(OrderHistoryActivity.TITLE);
                info = intent.getExtras().getString(OrderHistoryActivity.INFO);
                setupViewLayouts();
            }
        } else {
            finish();
            Log.e(TAG, "My intent should never be null!");
        }


    }

    /**
     * True whenever the activity was started with an order id; it decides back and up navigation.
     */
    private boolean isSingleOrder() {
        return getIntent() != null && getIntent().hasExtra(ORDER_ID_TO_FETCH);
    }

    @Override
    public void onBackPressed() {
        // An order opened by id asks to clear the existing task and starts SalesActivity, rather
        // than returning to whatever screen opened it.
        if(isSingleOrder()) {
            Intent myIntent = new Intent(this, SalesActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void setupViewLayouts() {
        // Every section below reads order, so it must be set before this runs.
        setActionBarTitle(getString(R.string.order_details_actionbar_title, order.id));

        setupOrderInfo();

        setupShippingInfo();

        setupBillingInfo();

        setupItem();

        setupTotals();

        ImageView imageViewProductPhoto = (ImageView) findViewById(R.id.imageViewProductPhoto);

        // The photo is shown only when the chain down to the first image's URL is filled in;
        // otherwise the view keeps its layout visibility.
        if (imageViewProductPhoto != null && order.items != null && !order.items.isEmpty()
                && order.items.get(0) != null
                && order.items.get(0).option.product.productImage != null
                && !order.items.get(0).option.product.productImage.isEmpty()
                && order.items.get(0).option.product.productImage.get(0).artemisUrl != null) {
            imageViewProductPhoto.setVisibility(View.VISIBLE);
            PicassoHelper.with(this).load(order.items.get(0).option.product.productImage.get(0).artemisUrl).into(imageViewProductPhoto);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In single-order mode any menu item goes through onBackPressed, so the up action also
        // lands on SalesActivity.
        if(isSingleOrder()) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadOrderFromId(final long orderId) {

        // Ids of zero or below make no request at all.
        if (orderId > 0) {
            RequestHelper.doUserRequest(new Runnable() {
                @Override
                public void run() {
                    getSecureApi().getSingleOrderHistory(orderId, User.getInstance().getUserAccessToken(), new ApiCallback<SingleOrder>() {
                        @Override
                        public void onSuccess(SingleOrder singleOrder, Response response) {
                            BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK, 102));
                            // The result is delivered through the bus, so onSingleOrderReceived
                            // runs only while the activity is registered between onResume and
                            // onPause.
                            BusProvider.getInstance().post(new SingleOrderReceivedEvent(singleOrder));
                        }

                        @Override
                        public void onFailure(SingleOrder singleOrder, RetrofitError error) {
                            // The loading event is posted on failure as well as on success, so the
                            // loading state ends either way.
                            showErrorCrouton(singleOrder);
                            error.printStackTrace();
                            BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK, 102));
                        }
                    });
                }
            });
        }
    }

    @Subscribe
    public void onSingleOrderReceived(SingleOrderReceivedEvent event) {
        // An event without an order is ignored and the views stay empty.
        if(event.getOrder() != null) {
            //Create the Order object from a SingleOrder object by copying the data as necessary
            order = new Order();
            order.id = event.getOrder().order.id;
            order.shipping = event.getOrder().order.shipping;
            order.items = event.getOrder().order.items;
            order.formattedSummary = event.getOrder().order.formattedSummary;
            order.currency = event.getOrder().order.currency;
            // The single-order response carries its payment directly, so setupBillingInfo needs no
            // extra request unless this is null.
            payment = event.getOrder().order.payment;

            // The raw created value is used here, whereas the history list shows it reformatted as
            // month/day/year.
            title = event.getOrder().order.created;

            String status = StringHelper.toFirstLetterUpperCase(event.getOrder().order.status);
            // Built like the history list's info but without tax or customs lines. The item count
            // is the number of entries: items with quantities 3 and 1 give 2 here but 4 in the
            // list.
            StringBuilder builder = new StringBuilder().append(getString(R.string.order_history_item_number, event.getOrder().order.id)).
                    append(getString(R.string.order_history_item_total, order.currency.getSymbol(), event.getOrder().order.total)).
                    append(getString(R.string.order_history_item_saved, order.currency.getSymbol(), event.getOrder().order.saved)).
                    append(getString(R.string.order_history_item_status, status)).
                    append(getString(R.string.order_history_item_total_number, event.getOrder().order.items.size()));
            info = new String(builder);
            setupViewLayouts();
        }
    }

    private void setupOrderInfo() {
        // The spacer is hidden so the header sits directly on the content.
        findViewById(R.id.viewSpacer).setVisibility(View.GONE);
        ((CustomTextView) getViewFromParent(ORDER_TITLE, R.id.text_view_order_title)).setText(getString(R.string.order_history_item_title, title));
        ((CustomTextView) getViewFromParent(ORDER_TITLE, R.id.text_view_order_info)).setText(info);
    }

    private void setupShippingInfo() {
        // The shipping section reuses the billing block's ids: its primary label is hidden and its
        // header retitled.
        findViewById(R.id.text_view_billing_primary).setVisibility(View.GONE);
        ((CustomTextView) findViewById(R.id.text_view_billing_header)).setText(R.string.order_details_shipping_info);

        // Produces "first last" on one line and the street address on the next.
        StringBuilder address = new StringBuilder(order.shipping.firstName).
                append(" ").
                append(order.shipping.lastName);
        address.append("\n").append(order.shipping.address);


        ((CustomTextView)findViewById(R.id.text_view_billing_address)).setText(address);
        CustomTextView secondAddress = (CustomTextView)findViewById(R.id.text_view_billing_address_2);

        // A null or empty second address line hides its view instead of showing a blank line.
        if(StringHelper.isNullOrEmpty(order.shipping.address2)) {
            secondAddress.setVisibility(View.GONE);
        } else {
            secondAddress.setText(order.shipping.address2);
        }

        ((CustomTextView)findViewById(R.id.text_view_billing_city)).
                setText(getString(R.string.order_details_shipping_city,
                        order.shipping.city,
                        order.shipping.state,
                        order.shipping.zip));

    }

    /**
     * Reacts to any OrdersReceivedEvent posted while registered, including the history list's;
     * cache events carry no payments and are skipped by the null check.
     */
    @Subscribe
    public void onBillingInfoReceived(OrdersReceivedEvent event) {

        List<Order> orders = event.getOrders();
        List<Order.Payment> payments = event.getPayments();
        if (payments != null) {
            for (int i = 0; i < orders.size(); i++) {
                // The orders and payments lists are parallel by index, because getPayments fills
                // payments in list order.
                if (orders.get(i).id == order.id) {
                    payment = payments.get(i);
                    // The payment is also stored in the intent extras, next to the other order
                    // data.
                    if (getIntent() != null)
                        getIntent().putExtra(OrderHistoryActivity.PAYMENTS, payment);
                    setupBillingInfo();
                    // Stops at the first matching id, so billing is set up once.
                    return;
                }
            }
        }
    }

    private void setupBillingInfo() {
        //Setup billing header
        ((CustomTextView) getViewFromParent(ORDER_BILLING, R.id.text_view_billing_title)).setText(getString(R.string.order_details_billing_info));

        if (payment != null) {
            String paymentString = "";
            // With last four digits the header string combines the type and digits, using "" for a
            // missing type. Without digits the type alone is shown, and with neither the text
            // starts empty.
            if (payment.lastFour != null && !payment.lastFour.isEmpty()) {
                paymentString = getString(R.string.billing_info_header,
                        payment.type != null ? payment.type : "", payment.lastFour);
            } else if (payment.type != null) {
                paymentString = payment.type;
            }

            // Wallet and PayPal details are appended after the card part, so a wallet payment with
            // digits shows both.
            if (CreditCardHelper.isGoogleWalletCode(payment.code)) {
                paymentString += getString(R.string.billing_info_gwallet, payment.vendor, payment.email);
            } else if (CreditCardHelper.isPayPalCode(payment.code)) {
                paymentString += getString(R.string.billing_info_paypal, payment.details);
            }
            ((CustomTextView) getViewFromParent(ORDER_BILLING, R.id.text_view_card_info)).setText(paymentString);
            // Null codes and types are passed as "" so the icon lookup always gets strings.
            int iconId = CreditCardHelper.getCreditCardImage(payment.code != null ? payment.code : "",
                    payment.type != null ? payment.type : "");

            ImageView imageView = (ImageView) getViewFromParent(ORDER_BILLING, R.id.image_view_credit_card);
            imageView.setImageResource(iconId);
            imageView.setVisibility(View.VISIBLE);
        } else if (requestNumber < MAX_REQUESTS) {
            requestNumber++;
            requestBillingInfo();
        }
    }

    private void setupItem() {

        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout itemsContainer = (LinearLayout) findViewById(R.id.itemsContainer);

        // Cleared first so a second setupViewLayouts call does not duplicate the rows.
        itemsContainer.removeAllViews();
        List<OrderItem> items = order.items;


        if(items != null) {
            for (OrderItem item : items) {

                if (item != null) {
                    View itemView = inflater.inflate(R.layout.item_order, null, false);
                    String productName = null;
                    // The brand name becomes a prefix of the item's own name in the row title.
                    if(item.option.product.brand.name != null) {
                        productName = item.option.product.brand.name;
                    }

                    ((TextView) itemView.findViewById(R.id.txtName)).setText(productName + " " + item.name);


                    String size = null;
                    // Size and color are optional per option and stay null when absent before
                    // being formatted into the row's info text.
                    if(item.option.size != null) {
                        size = item.option.size.name;
                    }
                    String color = null;
                    if(item.option.color != null) {
                        color = item.option.color.name;
                    }

                    String price = getString(R.string.price, order.currency.getSymbol(), item.price);
                    String info = getString(R.string.order_info, item.quatity, size, color, price);

                    TextView txtInfo = ((TextView) itemView.findViewById(R.id.txtInfo));

                    StringHelper.setTextWithLightGreyDividers(txtInfo, info, " | ", this);

                    itemsContainer.addView(itemView);
                }

            }
        }
    }

    private void setupTotals() {
        SummaryHelper.addSummaryToLayout(order.formattedSummary, (LinearLayout) findViewById(R.id.grpOrderTotals), false);
    }

    /**
     * Looks the child up inside the given include; returns null when the include itself is not in
     * the layout.
     */
    private View getViewFromParent(int parentResId, int resId) {
        View v = findViewById(parentResId);
        return v != null ? v.findViewById(resId) : null;
    }

    /**
     * Fetches the whole history because that response carries payments; the result reaches
     * onBillingInfoReceived through the bus.
     */
    private void requestBillingInfo() {
        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().getOrderHistory(User.getInstance().getUserAccessToken(), new ApiCallback<ListOfOrders>() {
                    @Override
                    public void onSuccess(ListOfOrders orders, Response response) {
                        List<Order.Payment> payments = getPayments(orders.ordersList);
                        BusProvider.getInstance().post(new OrdersReceivedEvent(orders.ordersList, payments));
                    }

                    @Override
                    public void onFailure(ListOfOrders orders, RetrofitError error) {
                        // On failure only an error is shown, so payment stays null until
                        // setupBillingInfo runs again.
                        showErrorCrouton(orders, R.string.order_details_error);
                    }

                    // Moves each order's payment into a separate list at the same index and clears
                    // it on the order, so the two lists stay aligned.
                    private List<Order.Payment> getPayments(List<Order> orders) {
                        List<Order.Payment> payments = new ArrayList<Order.Payment>();

                        for (Order o : orders) {
                            payments.add(o.payment);
                            o.payment = null;
                        }

                        return payments;
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        // Unregistering here stops bus events from reaching a paused screen.
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Registering on resume lets results posted while paused be missed; those requests are not
        // repeated.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

}
