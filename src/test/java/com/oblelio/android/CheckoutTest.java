/*
 * Runs checkout end to end against the test server. Each test logs in and fills the server cart
 * with one pair of jeans through the API. It then goes from the cart icon through the cart's
 * confirm button to checkout and chooses an address, a card, shipping, PayPal, Google Wallet or a
 * gift balance. Finally it checks the resulting order, cart and balance through the same API.
 * Option screens opened from checkout hand their results back with returnResult, and the total
 * before any extras is 61.30.
 */
package com.oblelio.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.wallet.Address;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.Wallet;

import com.oblelio.android.account.AccountTestCase;
import com.oblelio.android.activities.BillingInfoActivity;
import com.oblelio.android.activities.CartActivity;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.activities.OrderDetailActivity;
import com.oblelio.android.activities.PayPalWebActivity;
import com.oblelio.android.activities.RedeemActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.ShippingInfoActivity;
import com.oblelio.android.api.params.AddToCartParamsBuilder;
import com.oblelio.android.api.params.GiftCardParams;
import com.oblelio.android.api.responses.Balance;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.ListOfOrders;
import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.Order;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.api.responses.RedeemGiftCard;
import com.oblelio.android.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AccountTestCase {

    @After
    public void resetWallet() {
        // Clearing both wallets keeps one test's Google Wallet from reaching the next test;
        // googleWalletWithoutAWalletLeavesTheCartUnpaid relies on there being none.
        Wallet.setTestWallet(null, null);
    }

    /** Checkout with a saved card, and the order it makes; the total follows the shipping method chosen (standard 7.95, express 19.95). */
    @Test
    public void checkoutWithASavedCardCreatesTheOrderAndShowsItsConfirmation() {
        logIn();
        fillCart();
        addAddress("Home", "1 Main St");
        addCard("4111111111111111");

        CheckoutActivity checkout = openCheckout();
        checkout.findViewById(R.id.grpShippingAddress).performClick();
        // choose takes the first saved address here and the first saved card below; both were
        // added through the API just before.
        choose(checkout, open(ShippingInfoActivity.class));
        checkout.findViewById(R.id.grpCreditCard).performClick();
        choose(checkout, open(BillingInfoActivity.class));
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$61.30"));
        checkout.findViewById(R.id.grpShippingMethod).performClick();
        // Menu item id 1 in the shipping popup gives Express, as the label and total checked next
        // confirm: 61.30 + (19.95 - 7.95) = 73.30.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$73.30"));
        assertEquals("Express ($19.95)", text(checkout, R.id.txtShippingMethodSecondary));

        checkout.findViewById(R.id.button_confirm).performClick();
        OrderDetailActivity confirmation = openWhenStarted(OrderDetailActivity.class);
        // The newest order is read back from the server; its total must match the screen, and the
        // server cart must now be empty.
        Order order = AccountTestCase.<ListOfOrders>fetch(cb -> api().getOrderHistory(token(), cb)).ordersList.get(0);
        assertEquals("73.30", order.total);
        assertEquals(0, AccountTestCase.<CartResponse>fetch(cb -> api().fetchCart(token(), "c", cb)).cart.items.length);
        waitFor(() -> text(confirmation, R.id.text_view_card_info).equals("Visa ending in 1111"));
        assertTrue(text(confirmation, R.id.text_view_order_info).startsWith("Order #" + order.id));

        // Backing out of the confirmation must lead to the sales screen rather than back to the
        // emptied checkout.
        confirmation.onBackPressed();
        next(SalesActivity.class);
    }

    @Test
    public void payPalApprovalAddsPayPalAndTheCheckoutCompletes() throws Exception {
        logIn();
        fillCart();
        addAddress("Home", "1 Main St");
        CheckoutActivity checkout = openCheckout();
        // Waiting for Standard shipping to appear means checkout has its server data before PayPal
        // starts.
        waitFor(() -> text(checkout, R.id.txtShippingMethodSecondary).contains("Standard"));

        // An empty suffix takes the approval path of the server's redirect; payPalFrom fails the
        // test if the app does not intercept the return URL.
        PayPalWebActivity payPal = payPalFrom(checkout, "");
        waitFor(payPal::isFinishing);
        // The PayPal screen finishes itself after the return URL, and its result must reach
        // checkout before the PayPal label can appear.
        returnResult(payPal, checkout);
        waitFor(() -> text(checkout, R.id.txtCreditCardSecondary).contains("PayPal"));

        checkout.findViewById(R.id.button_confirm).performClick();
        OrderDetailActivity order = openWhenStarted(OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.text_view_card_info).contains("PayPal: " + EMAIL));
        assertTrue(AccountTestCase.<PaymentMethodsResponse>fetch(cb -> api().getCreditCards(token(), cb)).hasPaypal);
    }

    @Test
    public void payPalCancelReturnsWithNothingAdded() throws Exception {
        logIn();
        fillCart();
        addAddress("Home", "1 Main St");
        CheckoutActivity checkout = openCheckout();
        waitFor(() -> text(checkout, R.id.txtShippingMethodSecondary).contains("Standard"));

        PayPalWebActivity payPal = payPalFrom(checkout, "&cancel=1");
        waitFor(payPal::isFinishing);
        // Cancel must finish PayPal with RESULT_CANCELED, leave the card row showing its prompt
        // and add no PayPal method on the server.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
        returnResult(payPal, checkout);
        assertEquals(checkout.getString(R.string.checkout_enter_credit_card), text(checkout, R.id.txtCreditCardPrimary));
        assertFalse(AccountTestCase.<PaymentMethodsResponse>fetch(cb -> api().getCreditCards(token(), cb)).hasPaypal);
    }

    @Test
    public void googleWalletWithoutAWalletLeavesTheCartUnpaid() {
        logIn();
        fillCart();
        CartActivity cart = openCart();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.button_buy_with_google_bottom).getVisibility());
        cart.findViewById(R.id.button_buy_with_google_bottom).performClick();
        // With no test wallet set, the button is shown, but the tap must start no activity, create
        // no address and leave the cart's one item in place.
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(AccountTestCase.<ListOfShippingAddresses>fetch(cb -> api().getShippingAddresses(token(), cb)).addressList.isEmpty());
        assertEquals(1, AccountTestCase.<CartResponse>fetch(cb -> api().fetchCart(token(), "c", cb)).cart.qty);
    }

    @Test
    public void googleWalletSetByTheTestPaysThroughTheServer() {
        // Both wallets carry the same id and address. The masked form of the 4242 card must show
        // on checkout, and the card's last digits must show in the order's card info.
        Address home = new Address("Ann Lee", "1 Main St", null, "New York", "NY", "10001", "US", "2125550100", null);
        Wallet.setTestWallet(new MaskedWallet("GT-1", "MT-1", EMAIL, new String[] {"VISA-4242"}, home),
                new FullWallet("GT-1", EMAIL, home, new ProxyCard("4242424242424242", "123", 12, 2040)));
        logIn();
        fillCart();
        CartActivity cart = openCart();
        cart.findViewById(R.id.button_buy_with_google_bottom).performClick();

        // Google Wallet opens checkout straight from the cart, without the cart's confirm button,
        // and the total must still reach 61.30.
        CheckoutActivity checkout = openWhenStarted(CheckoutActivity.class);
        waitFor(() -> text(checkout, R.id.txtAmount).contains("61.30"));
        assertEquals("Visa ************4242", text(checkout, R.id.textGoogleWalletCreditCard));
        checkout.findViewById(R.id.button_confirm).performClick();
        OrderDetailActivity order = openWhenStarted(OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.text_view_card_info).contains("4242"));
        assertEquals("Google Wallet", AccountTestCase.<ListOfOrders>fetch(cb -> api().getOrderHistory(token(), cb))
                .ordersList.get(0).payment.type);
    }

    @Test
    public void redeemingAGiftCardRaisesTheBalance() {
        logIn();
        // Drawer item 6 opens the redeem screen; a new account's balance starts at $0.0.
        RedeemActivity redeem = openFromDrawer(launchApp(), 6, RedeemActivity.class);
        waitFor(() -> text(redeem, R.id.text_view_gift_balance).contains("$0.0"));
        redeemCode(redeem, "gift-25-alpha");
        waitFor(() -> text(redeem, R.id.text_view_gift_balance).contains("$25.0"));
        // The screen shows the balance with one decimal, while the server returns it as a
        // two-decimal string.
        assertEquals("25.00", AccountTestCase.<Balance>fetch(cb -> api().getUserBalance(token(), cb)).balance);
    }

    @Test
    public void anUnknownCodeShowsTheServersError() {
        logIn();
        RedeemActivity redeem = openFromDrawer(launchApp(), 6, RedeemActivity.class);
        redeemCode(redeem, "NO-SUCH-CARD");
        // The error text comes from the server and is checked in croutons rather than read from a
        // view.
        waitFor(() -> croutons.contains("That gift card code isn't valid."));
    }

    /** A balance already held is offered at once; a code redeemed from checkout adds to it. */
    @Test
    public void checkoutOffersTheBalanceAsPayment() {
        logIn();
        fillCart();
        addAddress("Home", "1 Main St");
        addCard("4111111111111111");
        // The 10.00 gift card is redeemed through the API before checkout opens, so checkout must
        // apply it at once: 61.30 - 10.00 = 51.30.
        GiftCardParams giftCard = new GiftCardParams();
        giftCard.code = "GIFT-10-CHARLIE";
        AccountTestCase.<RedeemGiftCard>fetch(cb -> api().redeemGiftCard(giftCard, cb));
        CheckoutActivity checkout = openCheckout();
        waitFor(() -> text(checkout, R.id.txtGiftCardSecondary).equals("$10.0"));
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$51.30"));

        checkout.findViewById(R.id.grpGiftCardPromo).performClick();
        RedeemActivity redeem = open(RedeemActivity.class);
        // Redeeming 25.00 more from inside checkout raises the balance to 35.0 once the redeem
        // screen's result is returned, giving 61.30 - 35.00 = 26.30.
        redeemCode(redeem, "GIFT-25-ALPHA");
        waitFor(redeem::isFinishing);
        returnResult(redeem, checkout);
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$26.30"));
        assertEquals("$35.0", text(checkout, R.id.txtGiftCardSecondary));

        checkout.findViewById(R.id.button_confirm).performClick();
        openWhenStarted(OrderDetailActivity.class);
        // Placing the order uses the whole 35.00 balance and leaves 0.00 on the server.
        assertEquals("0.00", AccountTestCase.<Balance>fetch(cb -> api().getUserBalance(token(), cb)).balance);
    }

    @Test
    public void anExpiredCartCannotBeCheckedOut() {
        // A zero-second reservation is set before the cart is filled, so the jeans are expired
        // from the start; confirm must show the expiry message and start nothing.
        server.setCartReservationSeconds(0);
        logIn();
        fillCart();
        CartActivity cart = openCart();
        cart.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> shows(cart, cart.getString(R.string.cart_timer_expired)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // The way in: the cart icon, the cart's checkout button.

    private static CartActivity openCart() {
        launchApp().onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_cart));
        CartActivity cart = next(CartActivity.class);
        // ListView.getCount includes header views, so this waits for more than one entry;
        // CartTest's rows helper subtracts the headers instead.
        waitFor(() -> ((ListView) cart.findViewById(R.id.lstCart)).getCount() > 1);
        return cart;
    }

    private static CheckoutActivity openCheckout() {
        CartActivity cart = openCart();
        cart.findViewById(R.id.button_confirm).performClick();
        return next(CheckoutActivity.class);
    }

    private static void redeemCode(RedeemActivity redeem, String code) {
        ((EditText) redeem.findViewById(R.id.edit_text_gift_code)).setText(code);
        redeem.findViewById(R.id.button_confirm).performClick();
    }

    /** Starts PayPal from checkout and follows the server's redirect to the URL PayPal would return to. */
    private static PayPalWebActivity payPalFrom(CheckoutActivity checkout, String approval) throws IOException {
        checkout.findViewById(R.id.paypalCheckoutButton).performClick();
        PayPalWebActivity payPal = open(PayPalWebActivity.class);
        WebView web = (WebView) ((ViewGroup) payPal.findViewById(android.R.id.content)).getChildAt(0);
        // Waiting for a loaded URL avoids reading null before the WebView has loaded the server's
        // PayPal start page.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // approval is appended straight to that URL, so the URL must already carry a query string
        // for &cancel=1 to be read as a parameter.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + approval).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the return URL, can be
        // handed to the app's WebViewClient as the WebView would.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String target = page.getHeaderField("Location");
        // shouldOverrideUrlLoading returning true means the app claimed the URL; false means the
        // return would load in the page, and the test fails.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target)) {
            throw new AssertionError("PayPal's return was not intercepted: " + target);
        }
        return payPal;
    }

    /** Taps the first row of a checkout option list and hands its result back to checkout. */
    private void choose(CheckoutActivity checkout, Activity list) {
        ListView rows = (ListView) list.findViewById(R.id.list_view_base);
        // The wait covers the option list loading from the server before its first row is tapped.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // performItemClick with a null view passes position 0 and the adapter's id for it, as a
        // tap would.
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        returnResult(list, checkout);
    }

    private static String token() {
        // Reads the token the app stored at login, so API calls act as the same user the screens
        // show.
        return User.getInstance().getUserAccessToken();
    }

    /** One pair of Slim Fit Jeans (49.00) from the Denim Days sale. */
    private static void fillCart() {
        // The item is added through the API rather than the screens, so every test starts checkout
        // from the same server cart.
        AddToCartParamsBuilder jeans = new AddToCartParamsBuilder().sku("BM-SLIM-IND-30").qty(1).saleID(101).objectID(1001);
        AccountTestCase.<CartResponse>fetch(cb -> api().addToCart(jeans.build(), cb));
    }
}
