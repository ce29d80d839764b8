/*
 * Drives the shipping-address screens against the test server: the list opened from the drawer,
 * the detail screen it starts for adding or editing, and checkout's route into the same screens.
 * Each test logs in, acts through views and menus, waits for the screen to settle, then reads the
 * server's list back through serverAddresses, so a change is confirmed as stored and not only
 * shown. The detail screen is started for a result, so save takes the pending start request before
 * confirming and then replays the detail's result into the list.
 */
package com.oblelio.android.account;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.activities.CartActivity;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.activities.ShippingDetailActivity;
import com.oblelio.android.activities.ShippingInfoActivity;
import com.oblelio.android.api.params.AddToCartParamsBuilder;
import com.oblelio.android.api.responses.CartResponse;
import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.ShippingAddress;
import com.oblelio.android.model.User;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shipping addresses, from the drawer. */
public class ShippingAddressesTest extends AccountTestCase {

    /**
     * Blocks through fetch until the server answers with the current user's addresses, so it needs
     * logIn to have run first; the assertions use this rather than the list's adapter to see what
     * was actually saved.
     */
    private static List<ShippingAddress.Address> serverAddresses() {
        return AccountTestCase.<ListOfShippingAddresses>fetch(cb -> api().getShippingAddresses(
                User.getInstance().getUserAccessToken(), cb)).addressList;
    }

    private static String rowText(ListView list, int row, int id) {
        // getChildAt counts laid-out children, so row 0 is the first row on screen, which matches
        // the first address while these short lists stay scrolled to the top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The detail screen the list started, ready once the countries came from the server. */
    private ShippingDetailActivity detail() {
        ShippingDetailActivity detail = next(ShippingDetailActivity.class);
        // Readiness is read from the state spinner being enabled; fillIn picks a state by
        // position, which needs the states loaded first.
        waitFor(() -> detail.findViewById(R.id.spinner_address_state).isEnabled());
        return detail;
    }

    /** Saves the detail screen and hands its result back to the list, as Android does. */
    private static void save(ShippingDetailActivity detail, ShippingInfoActivity list) {
        // The request must be taken before the click: its intent is what receiveResult matches
        // against the list's pending request for this detail screen.
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        detail.findViewById(R.id.button_confirm).performClick();
        // The result code and intent are read only once the detail screen is finishing, since
        // confirming may first go to the server.
        waitFor(detail::isFinishing);
        // Delivers the result the way onActivityResult would arrive, which is what lets the list
        // show the saved address.
        shadowOf(list).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    @Test
    public void addressesAreListedMadePrimaryAndRemoved() {
        logIn();
        // Both addresses exist on the server before the app starts, so the list gets both from its
        // first load; drawer item 5 opens the shipping list.
        addAddress("Home", "1 Main St");
        addAddress("Work", "9 Office Rd");
        ShippingInfoActivity screen = openFromDrawer(launchApp(), 5, ShippingInfoActivity.class);
        ListView list = listOf(screen, 2);
        // The header shows the saved name upper-cased and the city line joins city, state code and
        // ZIP; the first address added is the one listed first and shown as primary.
        assertEquals("HOME", rowText(list, 0, R.id.text_view_billing_header));
        assertEquals("New York, NY 10001", rowText(list, 0, R.id.text_view_billing_city));
        assertTrue(primaryShown(list, 0));

        pickFromRowMenu(list, 1, R.id.address_make_primary);
        // Waiting on both conditions makes sure the list redrew after the server replied: row 1
        // gains the primary mark and row 0 loses it.
        waitFor(() -> primaryShown(list, 1) && !primaryShown(list, 0));
        assertTrue(serverAddresses().get(1).isPrimary);

        pickFromRowMenu(list, 0, R.id.address_delete);
        // Nothing is removed until the confirmation dialog is answered.
        confirmDelete(screen);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Deleting row 0 leaves only the second address, so the server's list now starts with it.
        assertEquals("Work", serverAddresses().get(0).name);
        assertEquals(1, serverAddresses().size());
    }

    /** The list's "Add Address" action, from the drawer, with no address saved yet. */
    private ShippingDetailActivity openAdd(ShippingInfoActivity screen) {
        // The empty view shows only once the list has loaded with no addresses, so the add action
        // is never used on a list still loading.
        waitFor(() -> screen.findViewById(R.id.empty).isShown());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add));
        return detail();
    }

    /**
     * Fills every field with one fixed address; only the ZIP varies, so a test can choose a code
     * the server accepts or one it corrects.
     */
    private static void fillIn(ShippingDetailActivity add, String zip) {
        type(add, R.id.edit_text_shipping_name, "Home");
        type(add, R.id.edit_text_address_first_name, "Ann");
        type(add, R.id.edit_text_address_last_name, "Lee");
        type(add, R.id.edit_text_address_address, "1 Main St");
        type(add, R.id.edit_text_address_city, "New York");
        ((Spinner) add.findViewById(R.id.spinner_address_state)).setSelection(4);
        type(add, R.id.edit_text_address_zip, zip);
        type(add, R.id.edit_text_address_phone, "212 555 0100");
    }

    /**
     * Starts with no addresses, which openAdd requires.
     */
    @Test
    public void anAddressIsAddedThenEdited() {
        logIn();
        ShippingInfoActivity screen = openFromDrawer(launchApp(), 5, ShippingInfoActivity.class);
        ShippingDetailActivity add = openAdd(screen);
        fillIn(add, "10001");
        save(add, screen);
        ListView list = listOf(screen, 1);
        assertEquals("1 Main St", serverAddresses().get(0).address);

        // Editing opens the same detail screen, filled from the row's address, as the name check
        // shows.
        pickFromRowMenu(list, 0, R.id.address_edit);
        ShippingDetailActivity edit = detail();
        assertEquals("Home", ((EditText) edit.findViewById(R.id.edit_text_shipping_name)).getText().toString());
        type(edit, R.id.edit_text_address_address, "2 Main St");
        save(edit, screen);
        // The row changes only after the result is handed back, so the test waits on its text
        // before reading the server.
        waitFor(() -> rowText(list, 0, R.id.text_view_billing_address).equals("2 Main St"));
        assertEquals("2 Main St", serverAddresses().get(0).address);
    }

    @Test
    public void emptyFieldsAreRefusedAndTheServersZipSuggestionIsTaken() {
        logIn();
        ShippingInfoActivity screen = openFromDrawer(launchApp(), 5, ShippingInfoActivity.class);
        ShippingDetailActivity add = openAdd(screen);
        View save = add.findViewById(R.id.button_confirm);
        // With every field empty, the warning names the shipping-name field.
        save.performClick();
        waitForCrouton(add, add.getString(R.string.address_warning_field, add.getString(R.string.shipping_hint_name)));

        // A nine-digit ZIP with no hyphen is sent; the server refuses it and suggests the
        // hyphenated form, which the screen writes into the ZIP field without saving anything.
        fillIn(add, "100011234");
        save.performClick();
        waitForCrouton(add, "We couldn't verify the ZIP code 100011234. Did you mean 10001-1234?");
        assertEquals("10001-1234", ((EditText) add.findViewById(R.id.edit_text_address_zip)).getText().toString());
        assertTrue(serverAddresses().isEmpty());

        // Saving again sends the suggested ZIP, which the server stores as is.
        save(add, screen);
        assertEquals("10001-1234", serverAddresses().get(0).zip);
    }

    /** "Same as billing" copies the card chosen in checkout, which is where a chosen card exists. */
    @Test
    public void checkoutsNewAddressIsCopiedFromTheChosenCardsBillingAddress() {
        logIn();
        // Checkout needs a saved card and an item in the cart before it can open with a chosen
        // card.
        addCard("4111111111111111");
        AccountTestCase.<CartResponse>fetch(cb -> api().addToCart(
                new AddToCartParamsBuilder().sku("BM-SLIM-IND-30").qty(1).build(), cb));
        launchApp().onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_cart));
        CartActivity cart = next(CartActivity.class);
        TextView subtotal = (TextView) cart.findViewById(R.id.txtAmount);
        // Confirm is pressed only after the subtotal shows, so the cart has finished loading.
        waitFor(() -> subtotal.getText().length() > 0);
        cart.findViewById(R.id.button_confirm).performClick();
        CheckoutActivity checkout = next(CheckoutActivity.class);
        TextView card = (TextView) checkout.findViewById(R.id.txtCreditCardSecondary);
        // Checkout picks the saved card without being asked; its last four digits come from the
        // card number added above.
        waitFor(() -> card.getText().toString().endsWith("1111"));

        checkout.findViewById(R.id.grpShippingAddress).performClick();
        ShippingInfoActivity list = next(ShippingInfoActivity.class);
        // With no address saved, the list opens the detail screen straight away, so detail() is
        // called without touching the list.
        ShippingDetailActivity add = detail();
        add.findViewById(R.id.relative_layout_address_copy_from_billing).performClick();
        // Copying fills the fields from the card's billing address, and the test waits for the
        // address field before reading the rest.
        waitFor(() -> ((EditText) add.findViewById(R.id.edit_text_address_address)).getText().toString().equals("1 Main St"));
        assertEquals("New York", ((EditText) add.findViewById(R.id.edit_text_address_city)).getText().toString());
        // The spinner shows the state's full name while the server stores its two-letter code, as
        // the saved state below confirms.
        assertEquals("New York", ((Spinner) add.findViewById(R.id.spinner_address_state)).getSelectedItem());
        type(add, R.id.edit_text_shipping_name, "Home");
        save(add, list);
        // When the address is saved from checkout, the list finishes too.
        assertTrue(list.isFinishing());
        ShippingAddress.Address saved = serverAddresses().get(0);
        assertEquals("1 Main St", saved.address);
        assertEquals("NY", saved.state);
        // The phone is stored as ten bare digits.
        assertEquals("2125550100", saved.phone);
    }
}
