/*
 * Tests the saved cards on BillingInfoActivity (drawer entry 4) and the add-card form on
 * BillingDetailActivity, checking each action against serverCards(). serverCards() reads the
 * account's cards again from the API with the current access token. Cards are seeded through
 * addCard, and changes to the primary card and deletions go through the row menu and the delete
 * confirmation. Adding a card ends with the detail screen finishing, after which its result is
 * handed to the list screen by hand.
 */
package com.oblelio.android.account;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.oblelio.android.R;
import com.oblelio.android.activities.BillingDetailActivity;
import com.oblelio.android.activities.BillingInfoActivity;
import com.oblelio.android.api.responses.ListOfCreditCards;
import com.oblelio.android.api.responses.PaymentMethodsResponse;
import com.oblelio.android.model.User;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved payment methods, from the drawer, and adding a card. */
public class PaymentMethodsTest extends AccountTestCase {

    private static List<ListOfCreditCards.CreditCard> serverCards() {
        // Every call is a new request, so a check made after a wait sees the server's current
        // state.
        return AccountTestCase.<PaymentMethodsResponse>fetch(cb -> api().getCreditCards(
                User.getInstance().getUserAccessToken(), cb)).paymentMethods.getCreditCards();
    }

    @Test
    public void cardsAreListedMadePrimaryAndDeleted() {
        logIn();
        addCard("4111111111111111");
        addCard("5555555555554444");
        BillingInfoActivity screen = openFromDrawer(launchApp(), 4, BillingInfoActivity.class);
        ListView list = listOf(screen, 2);
        // The first card added starts out as the primary one.
        assertTrue(primaryShown(list, 0));

        pickFromRowMenu(list, 1, R.id.address_make_primary);
        // Waits until both rows have changed, so the list shows the server's reply.
        waitFor(() -> primaryShown(list, 1) && !primaryShown(list, 0));
        // The server now lists the primary card first: the card ending 4444 is at index 0.
        assertEquals("4444", serverCards().get(0).lastFour);
        assertTrue(serverCards().get(0).isPrimary);

        // The list keeps its order, so row 0 is still the first card; deleting it leaves only the
        // card ending 4444.
        pickFromRowMenu(list, 0, R.id.address_delete);
        confirmDelete(screen);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, serverCards().size());
        assertEquals("4444", serverCards().get(0).lastFour);
    }

    /** The "Add Card" action of the payment methods screen; the form is ready once the countries came. */
    private BillingDetailActivity openAddCard(BillingInfoActivity screen) {
        // The empty view shows that the list has finished loading before the add action is fired.
        waitFor(() -> screen.findViewById(R.id.empty).isShown());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add));
        BillingDetailActivity detail = next(BillingDetailActivity.class);
        waitFor(() -> detail.findViewById(R.id.spinner_address_state).isEnabled());
        return detail;
    }

    @Test
    public void aCardAddedIsSavedAndListed() {
        logIn();
        BillingInfoActivity screen = openFromDrawer(launchApp(), 4, BillingInfoActivity.class);
        BillingDetailActivity detail = openAddCard(screen);
        // The add screen was started for a result; its request is kept now so the result can be
        // delivered at the end.
        IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        Spinner state = (Spinner) detail.findViewById(R.id.spinner_address_state);
        type(detail, R.id.edit_text_credit_card, "4111111111111111");
        type(detail, R.id.edit_text_expiration_month, "12");
        type(detail, R.id.edit_text_expiration_year, "31");
        type(detail, R.id.edit_text_security_code, "123");
        type(detail, R.id.edit_text_address_first_name, "Ann");
        type(detail, R.id.edit_text_address_last_name, "Lee");
        type(detail, R.id.edit_text_address_address, "1 Main St");
        type(detail, R.id.edit_text_address_city, "New York");
        // State index 4 is what the server later stores as "NY".
        state.setSelection(4);
        type(detail, R.id.edit_text_address_zip, "10001");
        type(detail, R.id.edit_text_address_phone, "(212) 555-0100");
        settle();
        detail.findViewById(R.id.button_confirm).performClick();
        waitFor(detail::isFinishing);

        List<ListOfCreditCards.CreditCard> cards = serverCards();
        assertEquals(1, cards.size());
        assertEquals("NY", cards.get(0).state);
        // The phone is stored as digits only: "(212) 555-0100" becomes "2125550100".
        assertEquals("2125550100", cards.get(0).phone);
        // Robolectric does not return the finished activity's result to its caller, so the
        // request, result code and data are passed back here; the list then shows one row.
        shadowOf(screen).receiveResult(add.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        listOf(screen, 1);
    }

    @Test
    public void cardFieldsAreRefusedWhenEmptyOrWrong() {
        logIn();
        BillingDetailActivity detail = openAddCard(openFromDrawer(launchApp(), 4, BillingInfoActivity.class));
        View save = detail.findViewById(R.id.button_confirm);
        // The warning is a format string with one slot for the field's name.
        String warning = detail.getString(R.string.address_warning_field);

        // The form checks fields from top to bottom and reports only the first bad one, so each
        // step fixes one field and reveals the next.
        save.performClick();
        waitForCrouton(detail, String.format(warning, "Card number"));
        // This number gets past the first local check, since the next warning is about the date,
        // which month 13 fails.
        type(detail, R.id.edit_text_credit_card, "4111111111111112");
        type(detail, R.id.edit_text_expiration_month, "13");
        save.performClick();
        waitForCrouton(detail, String.format(warning, "expiration date"));
        type(detail, R.id.edit_text_expiration_month, "12");
        type(detail, R.id.edit_text_expiration_year, "31");
        // A two-digit security code is refused.
        type(detail, R.id.edit_text_security_code, "12");
        save.performClick();
        waitForCrouton(detail, String.format(warning, "security code"));
        type(detail, R.id.edit_text_security_code, "123");
        type(detail, R.id.edit_text_address_first_name, "Ann");
        type(detail, R.id.edit_text_address_last_name, "Lee");
        type(detail, R.id.edit_text_address_address, "1 Main St");
        type(detail, R.id.edit_text_address_city, "New York");
        save.performClick();
        waitForCrouton(detail, String.format(warning, "State"));
        ((Spinner) detail.findViewById(R.id.spinner_address_state)).setSelection(4);
        // A four-digit ZIP is refused.
        type(detail, R.id.edit_text_address_zip, "1001");
        save.performClick();
        waitForCrouton(detail, String.format(warning, "ZIP / postal code"));
        type(detail, R.id.edit_text_address_zip, "10001");
        // Seven digits with no area code are refused, while the ten-digit form below passes.
        type(detail, R.id.edit_text_address_phone, "555-0100");
        save.performClick();
        waitForCrouton(detail, String.format(warning, "Phone"));

        type(detail, R.id.edit_text_address_phone, "212-555-0100");
        save.performClick();
        // Once every field passes locally, the number is still refused with this message; the form
        // stays open and no card is saved.
        waitForCrouton(detail, "Please enter a valid card number.");
        assertFalse(detail.isFinishing());
        assertTrue(serverCards().isEmpty());
    }
}
