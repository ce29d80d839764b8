/*
 * Base for account-screen tests. It creates and logs in a user through the app's own API calls and
 * event bus instead of the UI, seeds addresses and cards the same way, then opens screens from the
 * drawer. fetch turns the app's asynchronous ApiCallback into a blocking return by polling an
 * array the callback fills. A bus subscriber registered before each test records every crouton
 * request, so a message can be matched on the bus or on screen. The user's access token that
 * serverUser needs exists only after logIn has run.
 */
package com.oblelio.android.account;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.oblelio.android.AppTestCase;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.api.ApiCallback;
import com.oblelio.android.api.ObleLioSecureApi;
import com.oblelio.android.api.params.CreditCardParams;
import com.oblelio.android.api.params.ShippingAddressParams;
import com.oblelio.android.api.params.SignUpParams;
import com.oblelio.android.api.params.UserTokenParams;
import com.oblelio.android.api.responses.AddCreditCardResponse;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.api.responses.UserInfoResponse;
import com.oblelio.android.events.ShowCroutonEvent;
import com.oblelio.android.events.UserTokenRequiredEvent;
import com.oblelio.android.fragments.ConfirmationDialogFragment;
import com.oblelio.android.model.User;
import com.oblelio.android.utils.BusProvider;
import com.oblelio.android.utils.LoginSignupHelper;
import com.oblelio.android.utils.RequestHelper;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens, reached from the app's start through the navigation drawer by a user signed
 * up and logged in through the app's own calls.
 */
public abstract class AccountTestCase extends AppTestCase {

    /**
     * The server holds no users at start, so logIn creates this account in every test.
     */
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret1";

    /** Texts of the croutons asked for through the bus. */
    protected final List<String> croutons = new ArrayList<>();

    private final Object croutonWatcher = new Object() {
        @Subscribe
        public void onCrouton(ShowCroutonEvent event) {
            croutons.add(event.getMessage());
        }
    };

    @Before
    public void watchCroutons() {
        BusProvider.getInstance().register(croutonWatcher);
    }

    /** Signs up through the app's sign-up call (the server seeds no users), then runs the app's login path. */
    protected void logIn() {
        SignUpParams params = new SignUpParams();
        params.method = "email";
        params.email = EMAIL;
        params.password = PASSWORD;
        params.zip = "10001";
        // The one-element array lets the lambda set a flag, and sign-up needs the client access
        // token that this request obtains.
        boolean[] clientToken = {false};
        RequestHelper.doClientRequest(() -> clientToken[0] = true);
        waitFor(() -> clientToken[0]);
        params.clientAccessToken = JTApp.getInstance().getClientAccessToken();
        // The reply is not needed: fetch only makes sure the account exists before the login
        // starts, and it throws if the server refuses.
        AccountTestCase.<UserInfoResponse>fetch(cb -> api().signUp(params, cb));
        // The helper is registered before the event is posted so that it receives the event, and
        // it is unregistered once the user is logged in.
        LoginSignupHelper helper = new LoginSignupHelper(null);
        helper.register();
        BusProvider.getInstance().post(new UserTokenRequiredEvent(new UserTokenParams(EMAIL, PASSWORD), false));
        waitFor(() -> User.getInstance().isLoggedIn());
        helper.unregister();
    }

    /** What the server answers to one of the app's API calls. */
    @SuppressWarnings("unchecked")
    protected static <T> T fetch(Consumer<ApiCallback<T>> call) {
        // Slot 0 holds the reply and slot 1 is set only on success, so even a null reply is
        // returned once slot 1 is non-null.
        Object[] body = {null, null};
        call.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T reply, Response response) {
                body[0] = reply;
                body[1] = true;
            }

            @Override
            public void onFailure(T reply, RetrofitError error) {
                throw new AssertionError("server refused the call", error);
            }
        });
        waitFor(() -> body[1] != null);
        return (T) body[0];
    }

    /** The user as the server now holds it. */
    protected static com.oblelio.android.api.responses.User serverUser() {
        // Reads with the logged-in user's token, so logIn must have run first.
        return AccountTestCase.<UserInfoResponse>fetch(cb -> api().getUserInfo(User.getInstance().getUserAccessToken(), cb)).user;
    }

    protected static ObleLioSecureApi api() {
        return JTApp.getInstance().getObleLioSecureApi();
    }

    /** Saves a shipping address in New York through the app's API call. */
    protected static ShippingAddress.Address addAddress(String name, String street) {
        ShippingAddressParams params = new ShippingAddressParams();
        params.name = name;
        params.firstName = "Ann";
        params.lastName = "Lee";
        params.address = street;
        params.city = "New York";
        params.state = "NY";
        params.zip = "10001";
        params.country = "US";
        params.phone = "2125550100";
        // Only the address part of the server's reply is returned.
        return AccountTestCase.<ShippingAddress>fetch(cb -> api().addShippingAddress(params, cb)).address;
    }

    /** Saves a credit card with a billing address in New York through the app's API call. */
    protected static void addCard(String number) {
        CreditCardParams params = new CreditCardParams();
        params.firstName = "Ann";
        params.lastName = "Lee";
        params.address = "1 Main St";
        params.city = "New York";
        params.state = "NY";
        params.zip = "10001";
        params.country = "US";
        params.phone = "2125550100";
        params.cardNumber = number;
        params.cvv = "123";
        params.expirationMonth = "12";
        params.expirationYear = "2031";
        // The reply is dropped, but fetch still fails when the server refuses the card.
        AccountTestCase.<AddCreditCardResponse>fetch(cb -> api().addCreditCard(params, cb));
    }

    /** Opens the drawer, taps the row at the given position and follows the screen it starts. */
    protected <T extends Activity> T openFromDrawer(Activity from, int row, Class<T> screen) {
        DrawerLayout drawer = (DrawerLayout) from.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        frames(drawer);
        ListView list = (ListView) from.findViewById(R.id.left_drawer);
        // getChildAt(row) is a visible child, which matches adapter position row only while the
        // list is scrolled to the top. The row also serves as the id.
        list.performItemClick(list.getChildAt(row), row, row);
        frames(drawer);
        T next = next(screen);
        // Before it, the drawer brought the sales screen (the task's root, already open) to the front.
        assertEquals(SalesActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        return next;
    }

    /** Robolectric draws no frames: runs the drawer's slide as a second of drawn frames would. */
    private static void frames(DrawerLayout drawer) {
        // 60 steps of 16 ms advance the looper clock 960 ms, with the drawer moved one step after
        // each.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** The list of a list screen, once it shows the given number of rows. */
    protected static ListView listOf(Activity screen, int rows) {
        ListView list = (ListView) screen.findViewById(R.id.list_view_base);
        // Both adapter count and child count must match, because the adapter can hold rows before
        // the list has made child views, and the helpers below read children by index.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    protected static boolean primaryShown(ListView list, int row) {
        // row is a child index in the visible list.
        return list.getChildAt(row).findViewById(R.id.text_view_billing_primary).getVisibility() == View.VISIBLE;
    }

    /** Taps the row and picks the item of the menu that pops up. */
    protected static void pickFromRowMenu(ListView list, int row, int item) {
        // The item id comes from the adapter, so the click listener gets the real id for the row.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible in the menu for this row before it is picked.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        settle();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Answers the delete confirmation dialog with OK. */
    protected static void confirmDelete(FragmentActivity screen) {
        ConfirmationDialogFragment confirm = (ConfirmationDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("deleteConfirmationDialog");
        // The OK button is looked up in the dialog's window.
        confirm.getDialog().findViewById(R.id.button_dialog_ok).performClick();
    }

    /** Runs what the main looper has due, e.g. a dialog's showing or a spinner's selection. */
    protected static void settle() {
        // Runs only the tasks due at the current looper time, not delayed ones.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until a crouton with the text is asked for on the bus or shows on the screen. */
    protected void waitForCrouton(Activity screen, String text) {
        // Croutons show one after another, each for a few seconds of the looper's clock.
        waitFor(() -> {
            // Each poll moves the looper 500 ms so shown croutons expire and queued ones take
            // their turn. A match on the bus counts even before that crouton reaches the screen.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return croutons.contains(text) || shows(screen.getWindow().getDecorView(), text);
        });
    }
}
