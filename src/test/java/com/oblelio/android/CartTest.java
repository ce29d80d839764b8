/*
 * Drives the cart screens against a test server. Each test logs in and puts items in the
 * server-side cart through its HTTP API. It then opens the cart from the sales screen's cart icon
 * and checks totals, rows, the reservation timer and expiry. The token field is set by logIn and
 * read by addOnServer, so logIn must run before any item is added. Rows are read through the
 * list's adapter with header views skipped, so position 0 is always the first cart item.
 */
package com.oblelio.android;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.oblelio.android.activities.CartActivity;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.services.CartTimerExpiredService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartTest extends AppTestCase {

    /**
     * Access token from the password grant in logIn; it stays null until logIn runs, and
     * addOnServer would then send the text "null" as the token.
     */
    private String token;

    @Test
    public void theCartShowsTheServersCartWithItsTotalsAndRefreshes() {
        // The item is put in the cart on the server before the app starts, so the cart screen has
        // to load it from there.
        logIn();
        addOnServer("BM-SLIM-IND-30");
        CartActivity cart = openCart(launchApp());
        assertEquals("$49.00", text(cart, R.id.txtAmount));
        assertEquals("You saved $49.00 on this order", text(cart, R.id.txtYouSaved));
        View row = row(cart, 0);
        assertEquals("BLUE MILL SLIM FIT JEANS", text(row, R.id.txtName));
        assertEquals("Qty: 1 | Size: 30 | Color: Indigo", text(row, R.id.txtInfo));

        // The tee is added only on the server, so a second row and the new total can appear only
        // after the pull-to-refresh handler refetches the cart; 67.00 - 49.00 means the tee adds
        // 18.00.
        addOnServer("HP-TEE-WHT-S");
        cart.onRefreshStarted(cart.findViewById(R.id.ptr_layout));
        waitFor(() -> rows(cart) == 2);
        assertEquals("$67.00", text(cart, R.id.txtAmount));
    }

    @Test
    public void removingAnItemTakesItOutOfTheServersCart() {
        logIn();
        addOnServer("BM-SLIM-IND-30");
        CartActivity cart = openCart(launchApp());
        // After the remove button is clicked, the server cart itself is checked, so a row that is
        // only hidden on screen would not pass.
        row(cart, 0).findViewById(R.id.btnRemove).performClick();
        waitFor(() -> rows(cart) == 0);
        assertEquals(0, serverCart("pat@example.com", "secret1").getAsJsonArray("items").size());
    }

    @Test
    public void aLoggedOutUserIsAskedToLogInBeforeTheCartOpens() {
        // Signing up through the API without logging in leaves the app logged out, so the cart
        // icon must go through the login prompt before the cart opens.
        callServer("POST", "/services/v1/users", "method=email&email=pat@example.com&password=secret1");
        launchApp();
        next(SplashActivity.class).findViewById(R.id.btnLookAround).performClick();
        SalesActivity sales = next(SalesActivity.class);
        sales.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_cart));
        logInWhenAsked(sales, "pat@example.com", "secret1");
        next(CartActivity.class);
    }

    @Test
    public void theTimerCountsDownTheReservation() {
        logIn();
        addOnServer("BM-SLIM-IND-30");
        CartActivity cart = openCart(launchApp());
        // secondsLeft reads the m:ss label, e.g. 14:59 gives 14*60+59 = 899, so the range 840 <
        // left <= 900 allows for time spent loading the cart.
        int left = secondsLeft(cart);
        assertTrue(left > 14 * 60 && left <= 15 * 60);
        // Each poll moves the main looper 500 ms ahead in fake time, so the activity's countdown
        // can tick until the label drops below the first reading.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return secondsLeft(cart) < left;
        });
    }

    @Test
    public void whenTheTimerRunsOutTheScreensSaySoAndTheItemsAreMarkedExpired() throws Exception {
        logIn();
        server.setCartReservationSeconds(8);
        addOnServer("BM-SLIM-IND-30");
        SalesActivity sales = launchApp();
        // A badge of 1 shows the app has seen the cart, so the alarm read next belongs to this
        // reservation.
        waitFor(() -> "1".equals(badge(sales)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) sales.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Robolectric does not fire alarms itself. The test sleeps in real time until the alarm's
        // trigger time plus 50 ms, so the 8-second server reservation has lapsed, and then sends
        // the alarm's PendingIntent by hand.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()) + 50);
        alarm.operation.send();
        waitFor(() -> shows(sales, "YOUR CART RESERVATION HAS EXPIRED."));
        // Robolectric records started services without running them. The intent aimed at
        // CartTimerExpiredService is found and run through create and startCommand; if none was
        // started, the test fails with AssertionError.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null
                        && i.getComponent().getClassName().equals(CartTimerExpiredService.class.getName()))
                .findFirst().orElseThrow(AssertionError::new);
        Robolectric.buildService(CartTimerExpiredService.class, service).create().startCommand(0, 1);

        CartActivity cart = openCart(sales);
        waitFor(() -> row(cart, 0).findViewById(R.id.viewExpired).getVisibility() == View.VISIBLE);
        assertEquals("0:00", text(cart, R.id.txtTimeRem));
    }

    @Test
    public void anExpiredItemBlocksCheckoutUntilItIsReAdded() throws InterruptedException {
        logIn();
        // The jeans get a 1-second reservation, and the 1100 ms sleep lets it lapse. The tee is
        // added with 900 seconds, so only the first item is expired when the cart opens.
        server.setCartReservationSeconds(1);
        addOnServer("BM-SLIM-IND-30");
        Thread.sleep(1100);
        server.setCartReservationSeconds(900);
        addOnServer("HP-TEE-WHT-S");
        CartActivity cart = openCart(launchApp());
        cart.findViewById(R.id.button_confirm).performClick();
        waitFor(() -> shows(cart, "SOME ITEMS IN YOUR CART HAVE EXPIRED."));
        // No started activity shows that confirm stayed on the cart instead of opening checkout.
        assertNull(shadowOf(cart).peekNextStartedActivity());

        // Row 0 is the expired jeans because they were added first; re-adding them must clear the
        // marker on screen and bring the server's expired count to 0 before checkout can open.
        row(cart, 0).findViewById(R.id.btnReAdd).performClick();
        waitFor(() -> row(cart, 0).findViewById(R.id.viewExpired).getVisibility() == View.GONE);
        assertEquals(0, serverCart("pat@example.com", "secret1").get("expired").getAsInt());
        cart.findViewById(R.id.button_confirm).performClick();
        assertEquals(CheckoutActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    // helpers

    private void logIn() {
        signUpAndLogIn("pat@example.com", "secret1");
        // The password grant returns its own access token, which the direct API calls in
        // addOnServer use.
        token = callServer("POST", "/services/v1/oauth/token",
                "grant_type=password&username=pat@example.com&password=secret1").get("access_token").getAsString();
    }

    private void addOnServer(String sku) {
        // Values are joined into the form body without encoding, so a sku must not contain
        // characters such as & or =.
        callServer("POST", "/services/v1/cart/add", "oauth_token=" + token + "&sku=" + sku + "&qty=1");
    }

    /** Taps the cart icon; the sales screen goes to the background as the cart opens. */
    private static CartActivity openCart(SalesActivity sales) {
        sales.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_cart));
        CartActivity cart = open(CartActivity.class);
        // Waiting for at least one row keeps callers from reading row 0 before the cart has
        // loaded, so this is meant for a non-empty server cart.
        waitFor(() -> rows(cart) > 0);
        return cart;
    }

    private static int rows(CartActivity cart) {
        ListView list = (ListView) cart.findViewById(R.id.lstCart);
        // A list with no adapter yet counts as 0 rows; otherwise header views are subtracted, e.g.
        // a count of 3 with one header gives 2 items.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static View row(CartActivity cart, int position) {
        ListView list = (ListView) cart.findViewById(R.id.lstCart);
        // The row is built fresh from the adapter with no recycled view, offset past the headers,
        // so it reflects the adapter's current data rather than what was last drawn.
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    private static int secondsLeft(CartActivity cart) {
        // Splits the m:ss label into minutes and seconds; a label without a colon would throw.
        String[] minutesAndSeconds = text(cart, R.id.txtTimeRem).split(":");
        return Integer.parseInt(minutesAndSeconds[0]) * 60 + Integer.parseInt(minutesAndSeconds[1]);
    }
}
