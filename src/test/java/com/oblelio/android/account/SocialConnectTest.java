/*
 * Connects and disconnects the logged-in user's Google and Facebook accounts from the account
 * screen, checking the button's label, the confirmation crouton and the server's record of each
 * link at every step. The shadows in Config replace Play services, Google's token call and
 * Facebook's Graph request, and logInOnFacebook answers the SDK's login screen with a built
 * result, so the app's own code runs every other step.
 */
package com.oblelio.android.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.facebook.FacebookLoginStandIn;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.oblelio.android.R;
import com.oblelio.android.activities.AccountActivity;
import com.oblelio.android.standins.ShadowFacebookRequest;
import com.oblelio.android.standins.ShadowGooglePlay;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google and Facebook can't be reached here; the steps that need them are stood in for at
 * their narrowest points: the device has Play services and Google grants a token for the account
 * picked in the system's picker; Facebook's login screen hands back a token (its result built as the
 * SDK's LoginActivity builds it), and the Graph API answers "me" with the person's profile through
 * the SDK's own response parsing.
 */
@Config(shadows = {ShadowGooglePlay.PlayServices.class, ShadowGooglePlay.AuthUtil.class, ShadowFacebookRequest.class})
public class SocialConnectTest extends AccountTestCase {

    @After
    public void closeFacebookSession() {
        // Facebook's active session is process-wide, so it is cleared after each test to keep one
        // test's session from carrying into the next.
        Session.setActiveSession(null);
    }

    /** The person logs in on Facebook's login screen, which grants the permissions asked for. */
    private static void logInOnFacebook(Activity screen, String token) {
        // The button click must already have started the SDK's login screen for a result; its
        // intent is needed to check the target and to route the reply.
        IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The profile is set before the result is delivered, because the app can ask Graph for
        // "me" as soon as login succeeds.
        ShadowFacebookRequest.graphUser = "{\"id\":\"7001\",\"name\":\"Ann Fb\",\"email\":\"ann.fb@example.com\"}";
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, FacebookLoginStandIn.loggedIn(login.intent, token));
    }

    private AccountActivity openAccount() {
        logIn();
        // Drawer item 2 opens the account screen; the tests start only once the Google button is
        // enabled.
        AccountActivity account = openFromDrawer(launchApp(), 2, AccountActivity.class);
        waitFor(() -> account.findViewById(R.id.button_account_google).isEnabled());
        return account;
    }

    private static void waitForLabel(Activity screen, int buttonId, int label) {
        // Compares with the string resource, so the check follows the label in whatever language
        // the resources give.
        waitFor(() -> ((Button) screen.findViewById(buttonId)).getText().toString().equals(screen.getString(label)));
    }

    @Test
    public void googleAccountIsConnectedThenDisconnected() {
        AccountActivity account = openAccount();
        waitForLabel(account, R.id.button_account_google, R.string.account_connect_google);

        account.findViewById(R.id.button_account_google).performClick();
        // The click opens the Play services account picker; the test answers it with an account
        // name as the system picker does.
        IntentForResult picker = shadowOf(account).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        shadowOf(account).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        waitForCrouton(account, account.getString(R.string.account_connected_google));
        assertEquals(account.getString(R.string.account_disconnect_google),
                ((Button) account.findViewById(R.id.button_account_google)).getText().toString());
        // serverUser reads the user back from the server, so this proves the link was stored and
        // not only shown.
        assertTrue(serverUser().google.connected);

        // The same button now disconnects, as its changed label shows.
        account.findViewById(R.id.button_account_google).performClick();
        waitForCrouton(account, account.getString(R.string.account_disconnected_google));
        waitForLabel(account, R.id.button_account_google, R.string.account_connect_google);
        assertFalse(serverUser().google.connected);
    }

    @Test
    public void facebookAccountIsConnectedThenDisconnected() throws Exception {
        AccountActivity account = openAccount();

        account.findViewById(R.id.button_account_facebook).performClick();
        logInOnFacebook(account, "fb-token-7001");
        waitForCrouton(account, account.getString(R.string.account_connected_facebook));
        waitForLabel(account, R.id.button_account_facebook, R.string.account_disconnect_facebook);
        // The id and email the server holds are the ones from the Graph profile set in
        // logInOnFacebook, so the app passed that profile on.
        assertEquals("7001", serverUser().facebook.id);
        assertEquals("ann.fb@example.com", serverUser().facebook.email);

        account.findViewById(R.id.button_account_facebook).performClick();
        waitForCrouton(account, account.getString(R.string.account_disconnected_facebook));
        waitForLabel(account, R.id.button_account_facebook, R.string.account_connect_facebook);
        assertFalse(serverUser().facebook.connected);
        // Disconnecting also closes the Facebook session, leaving none active.
        assertEquals(null, Session.getActiveSession());
    }
}
