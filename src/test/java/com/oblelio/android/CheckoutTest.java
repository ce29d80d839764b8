package com.oblelio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wallet.Address;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.Wallet;

import com.oblelio.android.activities.BillingInfoActivity;
import com.oblelio.android.activities.CartActivity;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.activities.OrderDetailActivity;
import com.oblelio.android.activities.PayPalWebActivity;
import com.oblelio.android.activities.RedeemActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.ShippingInfoActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.AddToCartParamsBuilder;
import com.oblelio.android.api.params.CreditCardParams;
import com.oblelio.android.api.params.GiftCardParams;
import com.oblelio.android.api.params.ShippingAddressParams;
import com.oblelio.android.api.params.SignUpParams;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.api.responses.AddCreditCardResponse;
import com.oblelio.android.api.responses.Balance;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.ListOfOrders;
import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.Order;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.api.responses.RedeemGiftCard;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.UserTokenRequiredEvent;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.LoginSignupHelper;
import com.oblelio.android.utils.RequestHelper;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AppTestCase {

    private static final String EMAIL = "buyer@example.com";

    /** The messages the app posts as croutons. */
    private final List<String> croutons = new ArrayList<>();
    private final Object croutonListener = new Object() {
        @Subscribe
        public void onCrouton(ShowCroutonEvent event) {
            croutons.add(event.getMessage());
        }
    };

    @Before
    public void listenForCroutons() {
        BusProvider.getInstance().register(croutonListener);
    }

    @After
    public void resetWallet() {
        BusProvider.getInstance().unregister(croutonListener);
        Wallet.setTestWallet(null, null);
    }

    /** Jobs 27 and 31; the total follows the shipping method chosen (standard 7.95, express 19.95). */
    @Test
    public void checkoutWithASavedCardCreatesTheOrderAndShowsItsConfirmation() {
        logIn();
        fillCart();
        addAddress();
        addCard();

        CheckoutActivity checkout = openCheckout();
        checkout.findViewById(R.id.grpShippingAddress).performClick();
        choose(checkout, next(ShippingInfoActivity.class));
        checkout.findViewById(R.id.grpCreditCard).performClick();
        choose(checkout, next(BillingInfoActivity.class));
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$61.30"));
        checkout.findViewById(R.id.grpShippingMethod).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$73.30"));
        assertEquals("Express ($19.95)", text(checkout, R.id.txtShippingMethodSecondary));

        checkout.findViewById(R.id.button_confirm).performClick();
        OrderDetailActivity confirmation = await(OrderDetailActivity.class);
        Order order = call(ListOfOrders.class, (api, cb) -> api.getOrderHistory(token(), cb)).ordersList.get(0);
        assertEquals("73.30", order.total);
        assertEquals(0, call(CartResponse.class, (api, cb) -> api.fetchCart(token(), "c", cb)).cart.items.length);
        waitFor(() -> text(confirmation, R.id.text_view_card_info).equals("Visa ending in 1111"));
        assertTrue(text(confirmation, R.id.text_view_order_info).startsWith("Order #" + order.id));

        confirmation.onBackPressed();
        next(SalesActivity.class);
    }

    @Test
    public void payPalApprovalAddsPayPalAndTheCheckoutCompletes() throws Exception {
        logIn();
        fillCart();
        addAddress();
        CheckoutActivity checkout = openCheckout();
        waitFor(() -> text(checkout, R.id.txtShippingMethodSecondary).contains("Standard"));

        PayPalWebActivity payPal = payPalFrom(checkout, "");
        waitFor(payPal::isFinishing);
        receiveResult(checkout, payPal);
        waitFor(() -> text(checkout, R.id.txtCreditCardSecondary).contains("PayPal"));

        checkout.findViewById(R.id.button_confirm).performClick();
        OrderDetailActivity order = await(OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.text_view_card_info).contains("PayPal: " + EMAIL));
        assertTrue(call(PaymentMethodsResponse.class, (api, cb) -> api.getCreditCards(token(), cb)).hasPaypal);
    }

    @Test
    public void payPalCancelReturnsWithNothingAdded() throws Exception {
        logIn();
        fillCart();
        addAddress();
        CheckoutActivity checkout = openCheckout();
        waitFor(() -> text(checkout, R.id.txtShippingMethodSecondary).contains("Standard"));

        PayPalWebActivity payPal = payPalFrom(checkout, "&cancel=1");
        waitFor(payPal::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payPal).getResultCode());
        receiveResult(checkout, payPal);
        assertEquals(checkout.getString(R.string.checkout_enter_credit_card), text(checkout, R.id.txtCreditCardPrimary));
        assertFalse(call(PaymentMethodsResponse.class, (api, cb) -> api.getCreditCards(token(), cb)).hasPaypal);
    }

    @Test
    public void googleWalletWithoutAWalletLeavesTheCartUnpaid() {
        logIn();
        fillCart();
        CartActivity cart = openCart();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.button_buy_with_google_bottom).getVisibility());
        cart.findViewById(R.id.button_buy_with_google_bottom).performClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(call(ListOfShippingAddresses.class, (api, cb) -> api.getShippingAddresses(token(), cb)).addressList.isEmpty());
        assertEquals(1, call(CartResponse.class, (api, cb) -> api.fetchCart(token(), "c", cb)).cart.qty);
    }

    @Test
    public void googleWalletSetByTheTestPaysThroughTheServer() {
        Address home = new Address("Ann Lee", "1 Main St", null, "New York", "NY", "10001", "US", "2125550100", null);
        Wallet.setTestWallet(new MaskedWallet("GT-1", "MT-1", EMAIL, new String[] {"VISA-4242"}, home),
                new FullWallet("GT-1", EMAIL, home, new ProxyCard("4242424242424242", "123", 12, 2040)));
        logIn();
        fillCart();
        CartActivity cart = openCart();
        cart.findViewById(R.id.button_buy_with_google_bottom).performClick();

        CheckoutActivity checkout = await(CheckoutActivity.class);
        waitFor(() -> text(checkout, R.id.txtAmount).contains("61.30"));
        assertEquals("Visa ************4242", text(checkout, R.id.textGoogleWalletCreditCard));
        checkout.findViewById(R.id.button_confirm).performClick();
        OrderDetailActivity order = await(OrderDetailActivity.class);
        waitFor(() -> text(order, R.id.text_view_card_info).contains("4242"));
        assertEquals("Google Wallet", call(ListOfOrders.class, (api, cb) -> api.getOrderHistory(token(), cb))
                .ordersList.get(0).payment.type);
    }

    @Test
    public void redeemingAGiftCardRaisesTheBalance() {
        logIn();
        RedeemActivity redeem = fromDrawer(launcher(), 6, RedeemActivity.class);
        waitFor(() -> text(redeem, R.id.text_view_gift_balance).contains("$0.0"));
        redeemCode(redeem, "gift-25-alpha");
        waitFor(() -> text(redeem, R.id.text_view_gift_balance).contains("$25.0"));
        assertEquals("25.00", call(Balance.class, (api, cb) -> api.getUserBalance(token(), cb)).balance);
    }

    @Test
    public void aCodeRedeemsOnceAndAnUnknownCodeShowsTheServersError() {
        logIn();
        RedeemActivity redeem = fromDrawer(launcher(), 6, RedeemActivity.class);
        redeemCode(redeem, "NO-SUCH-CARD");
        waitFor(() -> croutons.contains("That gift card code isn't valid."));
        redeemCode(redeem, "GIFT-10-CHARLIE");
        waitFor(() -> text(redeem, R.id.text_view_gift_balance).contains("$10.0"));
        redeemCode(redeem, "GIFT-10-CHARLIE");
        waitFor(() -> croutons.contains("This gift card has already been redeemed."));
        assertEquals("10.00", call(Balance.class, (api, cb) -> api.getUserBalance(token(), cb)).balance);
    }

    /** A balance already held is offered at once; a code redeemed from checkout adds to it. */
    @Test
    public void checkoutOffersTheBalanceAsPayment() {
        logIn();
        fillCart();
        addAddress();
        addCard();
        GiftCardParams giftCard = new GiftCardParams();
        giftCard.code = "GIFT-10-CHARLIE";
        call(RedeemGiftCard.class, (api, cb) -> api.redeemGiftCard(giftCard, cb));
        CheckoutActivity checkout = openCheckout();
        waitFor(() -> text(checkout, R.id.txtGiftCardSecondary).equals("$10.0"));
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$51.30"));

        checkout.findViewById(R.id.grpGiftCardPromo).performClick();
        RedeemActivity redeem = next(RedeemActivity.class);
        redeemCode(redeem, "GIFT-25-ALPHA");
        waitFor(redeem::isFinishing);
        receiveResult(checkout, redeem);
        waitFor(() -> text(checkout, R.id.txtAmount).equals("$26.30"));
        assertEquals("$35.0", text(checkout, R.id.txtGiftCardSecondary));

        checkout.findViewById(R.id.button_confirm).performClick();
        await(OrderDetailActivity.class);
        assertEquals("0.00", call(Balance.class, (api, cb) -> api.getUserBalance(token(), cb)).balance);
    }

    @Test
    public void anExpiredCartCannotBeCheckedOut() {
        server.setCartReservationSeconds(0);
        logIn();
        fillCart();
        CartActivity cart = openCart();
        cart.findViewById(R.id.button_confirm).performClick();
        assertTrue(shows(cart, cart.getString(R.string.cart_timer_expired)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // The way in: the launcher, the cart icon, the cart's checkout button.

    private static SalesActivity launcher() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SalesActivity.class);
        return launch(SalesActivity.class, launcher);
    }

    private static CartActivity openCart() {
        launcher().onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_cart));
        CartActivity cart = next(CartActivity.class);
        waitFor(() -> ((ListView) cart.findViewById(R.id.lstCart)).getCount() > 1);
        return cart;
    }

    private static CheckoutActivity openCheckout() {
        CartActivity cart = openCart();
        cart.findViewById(R.id.button_confirm).performClick();
        return next(CheckoutActivity.class);
    }

    /**
     * Taps a drawer row. The app opens its screen while the drawer slides shut, which Android
     * animates frame by frame on draw; here each frame is a scroll step of the drawer.
     */
    private static <T extends Activity> T fromDrawer(Activity activity, int row, Class<T> screen) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView rows = (ListView) activity.findViewById(R.id.left_drawer);
        rows.performItemClick(rows.getChildAt(row), row, row);
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return await(screen);
    }

    private static void redeemCode(RedeemActivity redeem, String code) {
        ((EditText) redeem.findViewById(R.id.edit_text_gift_code)).setText(code);
        redeem.findViewById(R.id.button_confirm).performClick();
    }

    /** Starts PayPal from checkout and follows the server's redirect to the URL PayPal would return to. */
    private static PayPalWebActivity payPalFrom(CheckoutActivity checkout, String approval) throws IOException {
        checkout.findViewById(R.id.paypalCheckoutButton).performClick();
        PayPalWebActivity payPal = next(PayPalWebActivity.class);
        WebView web = (WebView) ((ViewGroup) payPal.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + approval).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String target = page.getHeaderField("Location");
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target)) {
            throw new AssertionError("PayPal's return was not intercepted: " + target);
        }
        return payPal;
    }

    /** Taps the first row of a checkout option list and hands its result back to checkout. */
    private void choose(CheckoutActivity checkout, Activity list) {
        ListView rows = (ListView) list.findViewById(R.id.list_view_base);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        receiveResult(checkout, list);
    }

    private static void receiveResult(Activity caller, Activity called) {
        ShadowActivity shadow = shadowOf(called);
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(called.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Waits for the app to start an activity, then launches it. */
    private static <T extends Activity> T await(Class<T> activityClass) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(activityClass);
    }

    /** Whether a crouton or any other text in the activity's window shows this text (ignoring case). */
    private static boolean shows(Activity activity, String text) {
        idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String token() {
        return User.getInstance().getUserAccessToken();
    }

    // Setup through the app's own API calls and login helper.

    private void logIn() {
        SignUpParams signUp = new SignUpParams();
        signUp.method = "email";
        signUp.email = EMAIL;
        signUp.password = "secret";
        signUp.zip = "10001";
        AtomicReference<Object> done = new AtomicReference<>();
        RequestHelper.doClientRequest(() -> {
            signUp.clientAccessToken = JTApp.getInstance().getClientAccessToken();
            JTApp.getInstance().getObleLioSecureApi().signUp(signUp, callback(done));
        });
        waitFor(() -> done.get() != null);
        LoginSignupHelper helper = new LoginSignupHelper(null);
        helper.register();
        BusProvider.getInstance().post(new UserTokenRequiredEvent(new UserTokenParams(EMAIL, "secret"), false));
        waitFor(() -> User.getInstance().isLoggedIn());
        helper.unregister();
    }

    /** One pair of Slim Fit Jeans (49.00) from the Denim Days sale. */
    private void fillCart() {
        AddToCartParamsBuilder jeans = new AddToCartParamsBuilder().sku("BM-SLIM-IND-30").qty(1).saleID(101).objectID(1001);
        call(CartResponse.class, (api, cb) -> api.addToCart(jeans.build(), cb));
    }

    private void addAddress() {
        ShippingAddressParams a = new ShippingAddressParams();
        a.name = "Home";
        a.firstName = "Ann";
        a.lastName = "Lee";
        a.address = "1 Main St";
        a.city = "New York";
        a.state = "NY";
        a.zip = "10001";
        a.country = "US";
        call(ShippingAddress.class, (api, cb) -> api.addShippingAddress(a, cb));
    }

    private void addCard() {
        CreditCardParams c = new CreditCardParams();
        c.firstName = "Ann";
        c.lastName = "Lee";
        c.address = "1 Main St";
        c.city = "New York";
        c.state = "NY";
        c.zip = "10001";
        c.country = "US";
        c.cardNumber = "4111111111111111";
        c.cvv = "123";
        c.expirationMonth = "12";
        c.expirationYear = "2040";
        call(AddCreditCardResponse.class, (api, cb) -> api.addCreditCard(c, cb));
    }

    /** Makes one of the app's secure API calls and waits for its answer, which must be a success. */
    private static <T> T call(Class<T> type, BiConsumer<ObleLioSecureApi, ApiCallback<T>> request) {
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(JTApp.getInstance().getObleLioSecureApi(), callback(result));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static <T> ApiCallback<T> callback(AtomicReference<? super T> result) {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T body, Response response) {
                result.set(body);
            }

            @Override
            public void onFailure(T body, RetrofitError error) {
                throw new AssertionError("API call failed: " + body, error);
            }
        };
    }
}
