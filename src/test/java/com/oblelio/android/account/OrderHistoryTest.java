/*
 * Places orders directly through the API, then checks the order history list (drawer entry 3) and
 * one order's detail screen against them. placeOrder adds an address and a card, puts two of one
 * item in the cart and checks out to that address. It returns the server's order id, which each
 * list row's text must start with. text and info read TextViews nested in included layouts or list
 * rows.
 */
package com.oblelio.android.account;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.activities.OrderDetailActivity;
import com.oblelio.android.activities.OrderHistoryActivity;
import com.oblelio.android.api.params.AddToCartParamsBuilder;
import com.oblelio.android.api.params.CheckoutParams;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.CheckoutResponse;
import com.oblelio.android.api.responses.ShippingAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Order history and an order's detail, from the drawer. */
public class OrderHistoryTest extends AccountTestCase {

    /** Two pairs of jeans bought with a saved Visa card, through the server's checkout call. */
    private static long placeOrder() {
        ShippingAddress.Address home = addAddress("Home", "1 Main St");
        addCard("4111111111111111");
        // The explicit type argument names the response type for the generic fetch; the cart reply
        // itself is not used.
        AccountTestCase.<CartResponse>fetch(cb -> api().addToCart(
                new AddToCartParamsBuilder().sku("BM-SLIM-IND-30").qty(2).build(), cb));
        CheckoutParams checkout = new CheckoutParams();
        // Checkout ships to the address added just above.
        checkout.addressId = home.id;
        return AccountTestCase.<CheckoutResponse>fetch(cb -> api().purchase(checkout, cb)).orderId;
    }

    private static String text(android.app.Activity screen, int parent, int id) {
        return ((TextView) screen.findViewById(parent).findViewById(id)).getText().toString();
    }

    private static String info(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_view_order_info)).getText().toString();
    }

    @Test
    public void anOrderIsListedAndOpensItsDetail() {
        logIn();
        long orderId = placeOrder();
        OrderHistoryActivity history = openFromDrawer(launchApp(), 3, OrderHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.list_view_base);
        // One placed order must give exactly one row.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        String info = info(list, 0);
        // The row text has the form "Order #<id>\n…"; two of one item make it end with "Items: 2".
        assertTrue(info, info.startsWith("Order #" + orderId + "\n"));
        assertTrue(info, info.endsWith("Items: 2"));

        // Passing the adapter's item id makes the click listener see the same id as a real tap.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        OrderDetailActivity detail = next(OrderDetailActivity.class);
        // The detail header uses the same order-info view, so its text must equal the list row's
        // text exactly.
        assertEquals(info, text(detail, R.id.include_order_title, R.id.text_view_order_info));
        assertEquals("Ann Lee\n1 Main St", ((TextView) detail.findViewById(R.id.text_view_billing_address)).getText().toString());
        assertEquals("New York, NY 10001", ((TextView) detail.findViewById(R.id.text_view_billing_city)).getText().toString());
        assertEquals("Visa ending in 1111", text(detail, R.id.include_order_billing, R.id.text_view_card_info));
        // One item line is expected even though the quantity is 2, since the cart held a single
        // product.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.itemsContainer)).getChildCount());
        assertTrue(((LinearLayout) detail.findViewById(R.id.grpOrderTotals)).getChildCount() > 0);
    }

    @Test
    public void aNewOrderIsListedAboveTheEarlierOneWithItsOwnText() {
        logIn();
        long first = placeOrder();
        // The first visit, showing one row, comes before the second order is placed.
        listOf(openFromDrawer(launchApp(), 3, OrderHistoryActivity.class), 1);
        long second = placeOrder();
        // opened again, the list shows the stored orders first, then the server's
        ListView list = listOf(openFromDrawer(launchApp(), 3, OrderHistoryActivity.class), 2);
        // The newer order must be row 0 and the earlier one row 1.
        assertTrue(info(list, 0).startsWith("Order #" + second + "\n"));
        assertTrue(info(list, 1).startsWith("Order #" + first + "\n"));
    }

    @Test
    public void withoutOrdersTheEmptyNoteShows() {
        logIn();
        OrderHistoryActivity history = openFromDrawer(launchApp(), 3, OrderHistoryActivity.class);
        // With no orders the empty view appears, and its reason text must be the empty-history
        // string.
        waitFor(() -> history.findViewById(R.id.empty).isShown());
        assertEquals(history.getString(R.string.order_history_empty),
                ((TextView) history.findViewById(R.id.reason)).getText().toString());
    }
}
