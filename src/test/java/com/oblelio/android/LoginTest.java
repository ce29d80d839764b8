/*
 * Drives the app's login screens under Robolectric against a test shop server and checks the
 * logged-in state of the `User` singleton. Each test creates the account it needs first, then
 * opens the login screen from the welcome gate. It then types into or clicks the activity's views
 * and asserts on which activities finish. Anything that depends on a server reply or a fragment
 * transaction is checked through `waitFor` or `waitForText` rather than asserted at once. Logout
 * and token expiry are also checked through the stored cart count and by calling the server
 * directly with the old token.
 */
package com.oblelio.android;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.oblelio.android.activities.LoginActivity;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.model.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, forgot password, log out, and a new login when the token expires. */
public class LoginTest extends SignInTestCase {

    private LoginActivity openLogin() {
        // The gate's login button is clicked first, so that there is a `LoginActivity` for `open`
        // to return.
        welcomeGate().findViewById(R.id.btnLogin).performClick();
        return open(LoginActivity.class);
    }

    @Test
    public void rightPasswordLogsInAndFetchesTheUser() throws Exception {
        createAccount("ann@example.com", "secret1");
        SalesActivity sales = logIn("ann@example.com", "secret1");
        assertFalse(sales.isFinishing());
        User user = User.getInstance();
        assertTrue(user.isLoggedIn());
        assertEquals("ann@example.com", user.getEmail());
        assertEquals("ann", user.getUsername());
    }

    @Test
    public void aPasswordWithAmpersandAndEqualsSignLogsIn() throws Exception {
        // The account is created with the %-encoded form of `p&ss=1` (`%26` is `&`, `%3D` is `=`),
        // so this checks that a typed `&` and `=` reach the server intact.
        createAccount("ann@example.com", "p%26ss%3D1");
        logIn("ann@example.com", "p&ss=1");
        assertTrue(User.getInstance().isLoggedIn());
    }

    @Test
    public void wrongPasswordShowsTheInvalidLoginMessage() throws Exception {
        createAccount("ann@example.com", "secret1");
        LoginActivity login = openLogin();
        submitLogin(login, "ann@example.com", "wrong");
        waitForText(login, R.string.login_invalid_info);
        // A rejected login keeps the screen open and leaves the user logged out.
        assertFalse(login.isFinishing());
        assertFalse(User.getInstance().isLoggedIn());
    }

    @Test
    public void emptyFieldsShowWhatIsMissing() {
        LoginActivity login = openLogin();
        // With both fields empty the email message is expected; the password message only appears
        // once a valid email is filled in.
        submitLogin(login, "", "");
        waitForText(login, R.string.login_invalid_email);
        submitLogin(login, "ann@example.com", "");
        waitForText(login, R.string.login_invalid_password);
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordSendsTheResetAndShowsTheServersMessage() throws Exception {
        createAccount("ann@example.com", "secret1");
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("ann@example.com");
        login.findViewById(R.id.txtForgotPassword).performClick();
        // Fragment transactions commit asynchronously, so the dialog is waited for before it is
        // looked up by its tag.
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("forgotPasswordFragment") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("forgotPasswordFragment");
        // The dialog's field must be prefilled with the email typed on the login screen.
        assertEquals("ann@example.com", ((EditText) dialog.getDialog().findViewById(R.id.edit_text_forgot_password)).getText().toString());
        dialog.getDialog().findViewById(R.id.button_dialog_ok).performClick();
        waitForText(login, "We've sent instructions for resetting your password to ann@example.com.");
    }

    @Test
    public void forgotPasswordForAnUnknownEmailShowsTheServersError() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.txtEmail)).setText("nobody@example.com");
        login.findViewById(R.id.txtForgotPassword).performClick();
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("forgotPasswordFragment") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("forgotPasswordFragment");
        dialog.getDialog().findViewById(R.id.button_dialog_ok).performClick();
        waitForText(login, "We couldn't find an account for that email address.");
    }

    @Test
    public void logOutInvalidatesTheTokenClearsTheCartAndReturnsToTheWelcomeGate() throws Exception {
        createAccount("ann@example.com", "secret1");
        SplashActivity gate = welcomeGate();
        gate.findViewById(R.id.btnLogin).performClick();
        logInAt(gate, "ann@example.com", "secret1");
        String token = User.getInstance().getUserAccessToken();
        // Adds one item with the user's own token, straight to the server, so the app's stored
        // cart count should reach 1 once `SalesActivity` loads.
        assertTrue(callServer("POST", "/services/v1/cart/add", "oauth_token=" + token + "&sku=BM-SLIM-IND-30&qty=1")
                .get("success").getAsBoolean());
        SalesActivity sales = open(SalesActivity.class);
        waitFor(() -> JTApp.getInstance().getAppPrefs().getInt(JTApp.KEY_CART_NUM_ITEMS, 0) == 1);

        tapDrawerItem(sales, 9);
        // Logging out finishes `SalesActivity`; the welcome gate is the next activity opened.
        assertTrue(sales.isFinishing());
        open(SplashActivity.class);
        assertFalse(User.getInstance().isLoggedIn());
        // The default of -1 means a missing key can't pass as an empty cart; only a stored 0
        // matches.
        waitFor(() -> JTApp.getInstance().getAppPrefs().getInt(JTApp.KEY_CART_NUM_ITEMS, -1) == 0);
        // The old token must no longer be accepted by the server once logout has run.
        waitFor(() -> !callServer("GET", "/services/v1/users?oauth_token=" + token, null).get("success").getAsBoolean());
    }

    @Test
    public void expiredTokenLogsOutAndAsksForANewLogin() throws Exception {
        createAccount("ann@example.com", "secret1");
        // A 3-second lifetime, so the 4100 ms sleep below outlasts it by 1.1 seconds.
        server.setUserTokenSeconds(3);
        SplashActivity gate = welcomeGate();
        gate.findViewById(R.id.btnLogin).performClick();
        logInAt(gate, "ann@example.com", "secret1");
        Thread.sleep(4100);

        SalesActivity sales = open(SalesActivity.class);
        // Reaching `SalesActivity` with the expired token must lead to the welcome gate, flagged
        // with `KEY_USER_TOKEN_EXPIRED`.
        SplashActivity expired = open(SplashActivity.class);
        assertTrue(expired.getIntent().getBooleanExtra(SplashActivity.KEY_USER_TOKEN_EXPIRED, false));
        assertFalse(User.getInstance().isLoggedIn());
        waitForText(expired, R.string.logout_notification);
        expired.onBackPressed();
        // Back does not dismiss the expired-session screen; a new login is required.
        assertFalse(expired.isFinishing());

        // An hour-long lifetime keeps the new token from expiring during the rest of the test.
        server.setUserTokenSeconds(3600);
        logInAt(expired, "ann@example.com", "secret1");
        assertTrue(expired.isFinishing());
        // The gate finishes with `RESULT_OK`, which is then passed back to the waiting
        // `SalesActivity`.
        assertEquals(Activity.RESULT_OK, shadowOf(expired).getResultCode());
        returnResult(expired, sales);
        assertTrue(User.getInstance().isLoggedIn());
    }
}
