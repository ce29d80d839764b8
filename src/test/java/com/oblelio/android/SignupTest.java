/*
 * Drives email sign-up from the welcome gate. A new account passes through the upsell screen,
 * where a popup menu changes the city, and results are handed back from upsell to sign-up to gate
 * so that the gate opens the sales screen. Other tests cover signing up with an existing account,
 * the message for each missing field, and styled legal text. The gate field links openSignup to
 * the later returnResult calls, so each test must open the sign-up screen through it first.
 */
package com.oblelio.android;

import android.app.Activity;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.oblelio.android.activities.HtmlActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SignupActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.activities.ThrillistUpsellActivity;
import com.oblelio.android.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up with email, the Thrillist upsell, and the legal texts. */
public class SignupTest extends SignInTestCase {

    /**
     * Set by openSignup, so the sign-up's result can be delivered to the screen that started it.
     */
    private SplashActivity gate;

    private SignupActivity openSignup() {
        gate = welcomeGate();
        gate.findViewById(R.id.btnSignup).performClick();
        return open(SignupActivity.class);
    }

    /**
     * All three fields are always written, so an empty argument leaves that field blank.
     */
    private static void submitSignup(SignupActivity signup, String email, String password, String zip) {
        ((EditText) signup.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) signup.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) signup.findViewById(R.id.txtZip)).setText(zip);
        signup.findViewById(R.id.btnSignup).performClick();
    }

    @Test
    public void signUpCreatesTheAccountLogsInAndSubscribesToThePickedCity() throws Exception {
        SignupActivity signup = openSignup();
        submitSignup(signup, "sam@example.com", "secret1", "94107");

        // Only a new account reaches the upsell, and its description first names the city matched
        // to the entered zip.
        ThrillistUpsellActivity upsell = openWhenStarted(ThrillistUpsellActivity.class);
        assertTrue(((TextView) upsell.findViewById(R.id.txtDesc)).getText().toString().contains("San Francisco"));
        upsell.findViewById(R.id.txtSelectCity).performClick();
        PopupMenu cities = ShadowPopupMenu.getLatestPopupMenu();
        // No popup is drawn, so the menu's click listener is called directly. After the item with
        // id 1 is chosen, the description names New York.
        shadowOf(cities).getOnMenuItemClickListener().onMenuItemClick(cities.getMenu().findItem(1));
        assertTrue(((TextView) upsell.findViewById(R.id.txtDesc)).getText().toString().contains("New York"));
        upsell.findViewById(R.id.btnAcceptInvite).performClick();
        waitFor(upsell::isFinishing);

        // Results go back in the reverse order of starting: upsell to sign-up, then sign-up to
        // gate.
        returnResult(upsell, signup);
        returnResult(signup, gate);
        open(SalesActivity.class);
        User user = User.getInstance();
        assertTrue(user.isLoggedIn());
        assertEquals("sam@example.com", user.getEmail());
        assertEquals("New York", user.getThrillistEdition().name);
        // A token grant with the same password shows that the server holds the account.
        assertTrue(callServer("POST", "/services/v1/oauth/token", "username=sam@example.com&password=secret1").has("access_token"));
    }

    @Test
    public void signUpWithAnExistingAccountLogsIntoIt() throws Exception {
        createAccount("ann@example.com", "secret1");
        SignupActivity signup = openSignup();
        submitSignup(signup, "ann@example.com", "secret1", "10001");
        // An existing account finishes the sign-up screen with OK and skips the upsell.
        waitFor(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertTrue(User.getInstance().isLoggedIn());
        returnResult(signup, gate);
        open(SalesActivity.class);
    }

    @Test
    public void emptyFieldsShowWhatIsMissing() {
        SignupActivity signup = openSignup();
        // Each submission fills one more field, so the message shown is for the first missing
        // field in the order email, password, zip.
        submitSignup(signup, "", "", "");
        waitForText(signup, R.string.signup_invalid_email);
        submitSignup(signup, "sam@example.com", "", "");
        waitForText(signup, R.string.signup_invalid_password);
        submitSignup(signup, "sam@example.com", "secret1", "");
        waitForText(signup, R.string.signup_invalid_zip);
        // No submission passed the checks, so the screen stays open.
        assertFalse(signup.isFinishing());
    }

    @Test
    public void termsOfUseShowAsStyledText() {
        SignupActivity signup = openSignup();
        signup.findViewById(R.id.txtTermsOfUse).performClick();
        HtmlActivity terms = open(HtmlActivity.class);
        assertEquals("Terms of Use", terms.getActionBar().getTitle().toString());
        TextView text = (TextView) terms.findViewById(R.id.text_view_html);
        // The HTML text arrives later, so the test polls until the view has any text.
        waitFor(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Terms of Use"));
        // No "<" together with at least one span shows the markup was rendered into styles, not
        // displayed raw.
        assertFalse(text.getText().toString().contains("<"));
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), Object.class).length > 0);
    }
}
