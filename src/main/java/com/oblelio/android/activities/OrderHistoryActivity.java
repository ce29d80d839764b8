/*
 * Lists the user's orders and opens OrderDetailActivity for the one tapped. loadOrders starts a
 * cache read in LoadTask and a network request side by side. Both post OrdersReceivedEvent on the
 * bus, and onOrdersReceived builds the adapter on the first non-empty list or refreshes it once
 * loadingHelper reports loaded. Network results carry a payments list parallel to the orders; it
 * is kept in payments and handed to the detail screen by position. Saved state is the current
 * orders and payments as one event, and restoring it skips a new request when payments are
 * included.
 */
package com.oblelio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.oblelio.android.R;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.responses.ListOfOrders;
import com.oblelio.android.api.responses.Order;
import com.oblelio.android.api.responses.OrderItem;
import com.oblelio.android.events.LoadingEvent;
import com.oblelio.android.events.OrdersReceivedEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.CreditCardHelper;
import com.oblelio.android.utils.ListLoadingHelper;
import com.oblelio.android.utils.LocalCache;
import com.oblelio.android.utils.RequestHelper;
import com.oblelio.android.utils.SaveToCacheTask;
import com.oblelio.android.utils.StringHelper;
import com.oblelio.android.utils.ThreadPoolAsyncTask;
import com.oblelio.android.views.CustomListView;
import com.oblelio.android.views.CustomTextView;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderHistoryActivity extends BaseObleLioActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra keys read by OrderDetailActivity; ORDER is also the key of the saved-state bundle
     * entry.
     */
    public static final String PAYMENTS = "payments";
    public static final String TITLE = "title";
    public static final String INFO = "info";
    public static final String ORDER = "order";
    static final String TAG = OrderHistoryActivity.class.getSimpleName();
    /**
     * Staleness limit given to LocalCache.isSingletonStale; a cached list past it is not shown.
     */
    private static final int DATA_STALE = 24;
    /**
     * Parallel to the adapter's orders by index; null until a network result or restored state
     * supplies it.
     */
    List<Order.Payment> payments;
    CustomListView list;
    ListLoadingHelper loadingHelper;
    /**
     * Set when a detail screen was opened with a payment, so the next onResume rereads the cached
     * list.
     */
    boolean hasStartedActivity;

    @Override
    public String getScreenType() {
        return getString(R.string.custom_dimen_type_account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list, true, true, savedInstanceState);

        loadingHelper = new ListLoadingHelper(getListView(), findViewById(R.id.empty));
        ((CustomTextView) findViewById(R.id.reason)).setText(R.string.order_history_empty);

        // A restored screen reuses saved orders; a fresh one shows loading and fetches.
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        } else {
            loadingHelper.startLoading();
            loadOrders();
        }

        CreditCardHelper.showHideOtherPaymentMethods(this, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The adapter exists only after a non-empty list arrived; otherwise nothing is saved and
        // the restore path fetches again.
        if (getListAdapter() != null) {
            OrdersReceivedEvent ev = new OrdersReceivedEvent(getListAdapter().getOrders(), payments);
            outState.putSerializable(ORDER, ev);
        }
        super.onSaveInstanceState(outState);
    }

    private void onRestoreState(Bundle savedInstanceState) {
        OrdersReceivedEvent event = (OrdersReceivedEvent) savedInstanceState.getSerializable(ORDER);

        // Missing state, or state without payments, triggers a new fetch; any saved orders are
        // still shown meanwhile.
        if (event == null || event.getPayments() == null) {
            loadOrders();
            loadingHelper.startLoading();
        }

        if (event != null) {
            onOrdersReceived(event);
        }
    }

    private void loadOrders() {
        //Load cached orders in the background, then request fresh ones from the network
        final LoadTask cacheTask = new LoadTask();
        cacheTask.execute();

        RequestHelper.doUserRequest(new Runnable() {
            @Override
            public void run() {
                getSecureApi().getOrderHistory(User.getInstance().getUserAccessToken(), new ApiCallback<ListOfOrders>() {
                    @Override
                    public void onSuccess(ListOfOrders apiResponse, Response response) {
                        List<Order.Payment> payments = getPayments(apiResponse.ordersList);
                        // Saved after getPayments has cleared each order's payment, so cached
                        // lists carry no payments and LoadTask posts them with a null payment
                        // list.
                        new SaveToCacheTask().execute(apiResponse);
                        // A cache read still pending now is older than this result, so drop it.
                        cacheTask.cancel(false);
                        BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK, 102));
                        BusProvider.getInstance().post(new OrdersReceivedEvent(apiResponse.ordersList, payments));
                    }

                    @Override
                    public void onFailure(ListOfOrders apiResponse, RetrofitError error) {
                        showErrorCrouton(apiResponse);
                        BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.NETWORK, 102));
                    }

                    // Moves payments out of the orders into a list with the same order, clearing
                    // each order's own payment field.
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

    @Subscribe
    public void onOrdersReceived(OrdersReceivedEvent event) {
        List<Order.Payment> paymentList = event.getPayments();

        // Cache events carry null payments, so the previously received payments are kept rather
        // than erased.
        if (paymentList != null) {
            payments = paymentList;
        }

        if (event.getOrders() != null) {

            // The adapter is made only from a non-empty list, so an empty result leaves the empty
            // view. After that, new lists replace the orders only once loadingHelper reports
            // loaded.
            if (getListAdapter() == null && event.getOrders().size() > 0) {
                getListView().setOnItemClickListener(this);
                getListView().setAdapter(new OrderAdapter(event.getOrders()));
            } else if (getListAdapter() != null && (loadingHelper.isLoaded())) {
                getListAdapter().updateOrders(event.getOrders());
            }
        }

    }

    private CustomListView getListView() {
        // Looked up once and cached; onItemClick reads the list field directly, which is set by
        // then because the adapter was attached through this method.
        if (list == null) {
            list = (CustomListView) findViewById(R.id.list_view_base);
        }
        return list;
    }

    private OrderAdapter getListAdapter() {
        return (OrderAdapter) getListView().getAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        OrderAdapter adapter = (OrderAdapter) list.getAdapter();
        Order order = adapter.getItem(position);
        intent.putExtra(ORDER, order);
        // Title and info come from the adapter's caches, filled when that row was drawn.
        intent.putExtra(TITLE, adapter.getTitle(position));
        intent.putExtra(INFO, adapter.getInfo(position));
        // Without payments no PAYMENTS extra is sent, and the detail screen requests billing
        // itself.
        if (payments != null) {
            intent.putExtra(PAYMENTS, payments.get(position));
            hasStartedActivity = true;
        }
        startActivity(intent);
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        loadingHelper.unregister();
        super.onPause();
    }

    @Override
    public void onResume() {
        BusProvider.getInstance().register(this);
        // The same code 102 is posted with every loading event in this activity and in
        // OrderDetailActivity.
        loadingHelper.register(102);
        if (hasStartedActivity) {
            // Rereading the cache on return posts orders with null payments, so the payments field
            // is kept.
            new LoadTask().execute();
            hasStartedActivity = false;
        }
        super.onResume();
    }

    @Override
    public String getScreenName() {
        return getString(R.string.screen_name_order_history);
    }

    /**
     * Static so it holds no reference to the activity; results reach it only through the bus.
     */
    private static class LoadTask extends ThreadPoolAsyncTask<Void, Void, List<Order>> {

        @Override
        protected List<Order> doInBackground(Void... voids) {
            // A stale or absent cache yields null, and nothing is posted.
            if (!LocalCache.isSingletonStale(ListOfOrders.class, DATA_STALE)) {

                ListOfOrders orders = (ListOfOrders) LocalCache.deserializeSingleton(ListOfOrders.class);

                if (orders != null) {
                    return orders.ordersList;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Order> orders) {
            if (orders != null) {
                // The loading event is posted after the orders and only when a cached list was
                // found.
                BusProvider.getInstance().post(new OrdersReceivedEvent(orders, null));
                BusProvider.getInstance().post(new LoadingEvent(LoadingEvent.DataType.CACHED, 102));
            }
            super.onPostExecute(orders);
        }
    }

    /**
     * Titles and info strings are built on the first getView for a position and kept for later
     * calls, until the orders change.
     */
    private static class OrderAdapter extends BaseAdapter {

        /**
         * Keyed by position, which is why updateOrders clears them: the same position then holds a
         * different order.
         */
        SparseArray<String> titles = new SparseArray<String>();
        SparseArray<String> info = new SparseArray<String>();

        List<Order> orders;

        public OrderAdapter(List<Order> orders) {
            this.orders = orders;
        }

        /**
         * Swaps in the new list and drops all cached strings so rows are formatted again.
         */
        public void updateOrders(List<Order> orders) {
            this.orders = orders;
            titles.clear();
            info.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (orders != null ? orders.size() : 0);
        }

        @Override
        public Order getItem(int position) {
            return (orders != null ? orders.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return (orders != null ? orders.get(position).id : 0);
        }

        public List<Order> getOrders() {
            return orders;
        }

        public String getTitle(int position) {
            // Null for positions not yet drawn or whose date failed to parse.
            return (titles != null ? titles.get(position) : null);
        }

        public String getInfo(int position) {
            return (info != null ? info.get(position) : null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = parent.getContext();
            Order order = orders.get(position);

            ViewHolder viewHolder;
            // New rows get a ViewHolder in their tag; recycled rows reuse it, which avoids
            // repeated view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).
                        inflate(R.layout.item_order_list, parent, false);

                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Each position is formatted once, in whatever order the list asks for them.
            if (titles.get(position) == null) {
                // getDateString returns null when parsing fails, so the check above stays true and
                // parsing is retried each time the row is drawn.
                titles.put(position, getDateString(position));
            }
            viewHolder.title.setText(context.getString(R.string.order_history_item_title, titles.get(position)));

            if (info.get(position) == null) {
                // Info lists the order number, tax, customs only when hasCustoms is true, total,
                // saved amount, status and item quantity.
                String status = StringHelper.toFirstLetterUpperCase(orders.get(position).status);
                StringBuilder builder = new StringBuilder().append(context.getString(R.string.order_history_item_number, getItemId(position))).
                        append(context.getString(R.string.order_history_item_tax, order.currency.getSymbol(), order.tax));
                if (order.hasCustoms()) {
                    builder.append(context.getString(R.string.order_history_item_customs, order.currency.getSymbol(), order.customs));
                }
                builder.append(context.getString(R.string.order_history_item_total, order.currency.getSymbol(), order.total)).
                        append(context.getString(R.string.order_history_item_saved, order.currency.getSymbol(), order.saved)).
                        append(context.getString(R.string.order_history_item_status, status)).
                        append(context.getString(R.string.order_history_item_total_number, getNumberOfItems(position)));
                info.put(position, new String(builder));
            }
            viewHolder.info.setText(info.get(position));

            return convertView;
        }

        /**
         * Sums quantities rather than counting entries: items with quantities 2 and 3 give 5, and
         * a null list gives 0.
         */
        private int getNumberOfItems(int position) {
            List<OrderItem> items = orders.get(position).items;
            int itemCount = 0;
            if (items != null) {
                for (OrderItem item : items) {
                    itemCount += item.quatity;
                }
            }
            return itemCount;
        }

        private String getDateString(int position) {

            // Reads year-month-day hour:minute:second with hours 1 to 24, then writes
            // month/day/year, both fixed to the US locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
            Date date = null;
            try {
                date = formatter.parse(orders.get(position).created);
            } catch (ParseException ignored) {
                // Unparseable dates yield null, which getTitle then returns as well.
                return null;
            }

            SimpleDateFormat outputFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

            return outputFormatter.format(date);
        }

        /**
         * Holds the two text views of a row so a recycled view needs no further lookups.
         */
        private static class ViewHolder {
            CustomTextView title;
            CustomTextView info;

            public ViewHolder(View parent) {
                title = (CustomTextView) parent.findViewById(R.id.text_view_order_title);
                info = (CustomTextView) parent.findViewById(R.id.text_view_order_info);
            }
        }
    }
}
