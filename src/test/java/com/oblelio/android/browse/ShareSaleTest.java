/*
 * Opens a sale's products screen from the sales grid, opens the share dialog through the invite
 * menu item, and taps one of its four choices. pick returns the intent that the tap started,
 * unwrapped from a chooser when there is one. The second test shares once, then puts the server
 * into maintenance, and checks that the SMS share still carries the sale's link. That shows the
 * link from the first share is reused. saleLink builds the expected URL from the test server's
 * port.
 */
package com.oblelio.android.browse;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.oblelio.android.R;
import com.oblelio.android.activities.ProductsActivity;
import com.oblelio.android.fragments.ShareDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share a sale from its products screen. */
public class ShareSaleTest extends BrowseTestCase {

    /**
     * Positions in the dialog's share grid, in the order the dialog lists them.
     */
    private static final int EMAIL = 0, SMS = 1, GOOGLE_PLUS = 2, FACEBOOK = 3;

    @Test
    public void theServersLinkIsOfferedByEmail() {
        // Grid position 0 opens sale 101 and position 1 opens sale 102, as the saleLink checks
        // below show.
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        GridView choices = openShare(products);
        assertEquals("SHARE THIS SALE", text(products.getSupportFragmentManager()
                .findFragmentByTag(ProductsActivity.SHARE_FRAGMENT).getView(), R.id.text_view_share_title).trim());
        assertEquals(4, choices.getCount());

        Intent email = pick(choices, EMAIL);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // A bare "mailto:" leaves the recipient for the user to fill in.
        assertEquals("mailto:", email.getDataString());
        assertEquals("Check out ObleLio", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(saleLink(101)));
    }

    @Test
    public void theLinkIsFetchedOnceThenOfferedBySms() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 1);
        pick(openShare(products), EMAIL);
        // From here on the server is in maintenance, so sale 102's link in the SMS must come from
        // the email share above.
        server.setMaintenance(true);

        Intent sms = pick(openShare(products), SMS);
        assertEquals("sms:", sms.getDataString());
        // The body is the message, a blank line, then the link.
        assertEquals("Check out the Summer Dresses sale!\n\n" + saleLink(102),
                sms.getStringExtra("sms_body"));
    }

    @Test
    public void withoutTheGooglePlusAppTheLinkIsCopiedForTheWeb() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        Intent web = pick(openShare(products), GOOGLE_PLUS);
        assertEquals("https://plus.google.com/", web.getDataString());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text has nothing before the blank line, only the link after it.
        assertEquals("\n\n" + saleLink(101), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(products.getString(R.string.dialog_share_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookAsksToLogInFirst() {
        ProductsActivity products = tap(grid(lookAround(), TAB_SALES), 0);
        Intent login = pick(openShare(products), FACEBOOK);
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
    }

    /** The share menu item; the dialog opens once the link is known. */
    private static GridView openShare(ProductsActivity products) {
        // Passes a RoboMenuItem with the invite id straight to the activity, as a tap on that item
        // would.
        products.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_invite));
        waitFor(() -> {
            ShareDialogFragment dialog = (ShareDialogFragment) products.getSupportFragmentManager()
                    .findFragmentByTag(ProductsActivity.SHARE_FRAGMENT);
            // Waiting for the dialog to be resumed makes sure its view exists before the grid is
            // read from it.
            return dialog != null && dialog.isResumed();
        });
        return (GridView) products.getSupportFragmentManager().findFragmentByTag(ProductsActivity.SHARE_FRAGMENT)
                .getView().findViewById(R.id.grid_view_share);
    }

    /** Taps a choice and returns what it starts (the chooser's own intent for email and SMS). */
    private static Intent pick(GridView choices, int position) {
        // The click reports the position as both the position and the id.
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        waitFor(() -> true);
        // Takes the next activity start that the shadow application recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Email and SMS are wrapped in an ACTION_CHOOSER, so the real intent is read from
        // EXTRA_INTENT.
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    private String saleLink(long saleId) {
        return "https://127.0.0.1:" + server.getPort() + "/sales/" + saleId;
    }
}
