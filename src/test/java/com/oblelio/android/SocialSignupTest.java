/*
 * Runs the welcome gate's Facebook and Google paths, with Robolectric shadows replacing Play
 * services availability, Google auth and Facebook Graph requests. Each path taps a button, checks
 * which activity the tap tried to start, and then hands the gate that activity's result directly.
 * New accounts pass through the upsell and back to the gate. Accounts already linked on the server
 * go straight to sales, and an email-only account gets the server's message and stays logged out.
 * The Facebook session is closed after every test because the SDK keeps it across tests.
 */
package com.oblelio.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookLoginStandIn;
import com.facebook.Session;
import com.oblelio.android.activities.SalesActivity;
import com.oblelio.android.activities.SplashActivity;
import com.oblelio.android.activities.ThrillistUpsellActivity;
import com.oblelio.android.model.User;
import com.oblelio.android.standins.ShadowFacebookRequest;
import com.oblelio.android.standins.ShadowGooglePlay;
import com.oblelio.android.utils.FacebookHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up or log in with Facebook or Google, from the welcome gate's buttons. */
@Config(shadows = {ShadowGooglePlay.PlayServices.class, ShadowGooglePlay.AuthUtil.class, ShadowFacebookRequest.class})
public class SocialSignupTest extends SignInTestCase {

    /** The Facebook SDK keeps its session in a static field and its token in a cache. */
    @After
    public void closeFacebookSession() {
        FacebookHelper.closeAndClearSession(Session.getActiveSession());
    }

    /** Taps the Google button and picks the account in the system's account picker. */
    private static void continueWithGoogle(SplashActivity splash, String account) {
        splash.findViewById(R.id.btnGooglePlus).performClick();
        // getNextStartedActivity takes the intent the tap queued, so the picker must be the next
        // activity started.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // The account name goes back under the key AccountManager defines, as if the user had
        // picked it.
        shadowOf(splash).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /** Taps the Facebook button and logs in on Facebook's login screen, as the given profile. */
    private static void continueWithFacebook(SplashActivity splash, String id, String email) {
        // The request shadow reads this static field. It is set before the tap, so the Graph call
        // after login returns this id and email.
        ShadowFacebookRequest.graphUser = "{\"id\":\"" + id + "\",\"email\":\"" + email + "\",\"name\":\"Fay\"}";
        splash.findViewById(R.id.btnFacebook).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // The result intent carries an access token built from the profile id.
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, FacebookLoginStandIn.loggedIn(login, "fb-token-" + id));
    }

    /** A new account goes through the Thrillist upsell; "Not now" returns to the welcome gate, which opens the sales. */
    private static void declineUpsell(SplashActivity splash) {
        // Choosing not now finishes the upsell, and its result on the gate makes the gate open
        // sales.
        ThrillistUpsellActivity upsell = openWhenStarted(ThrillistUpsellActivity.class);
        upsell.findViewById(R.id.btnNotNow).performClick();
        returnResult(upsell, splash);
        open(SalesActivity.class);
    }

    @Test
    public void googleSignUpCreatesALinkedAccountAndLogsIn() {
        SplashActivity splash = welcomeGate();
        continueWithGoogle(splash, "gail@example.com");
        declineUpsell(splash);
        User user = User.getInstance();
        assertTrue(user.isLoggedIn());
        assertEquals("gail@example.com", user.getEmail());
        assertTrue(user.isGoogleConnected());
    }

    @Test
    public void googleForALinkedAccountLogsIn() throws Exception {
        // Creating the Google-linked account on the server first turns the app's Google path into
        // a login, so no upsell appears.
        assertTrue(callServer("POST", "/services/v1/users", "method=google&email=gail@example.com&google_access_token=earlier")
                .get("success").getAsBoolean());
        SplashActivity splash = welcomeGate();
        continueWithGoogle(splash, "gail@example.com");
        openWhenStarted(SalesActivity.class);
        assertTrue(User.getInstance().isLoggedIn());
        // The app also keeps the Google account that was picked.
        assertEquals("gail@example.com", JTApp.getInstance().getCurrentGoogleAccount());
    }

    @Test
    public void googleForAnEmailAccountShowsTheServersMessage() throws Exception {
        createAccount("gail@example.com", "secret1");
        SplashActivity splash = welcomeGate();
        continueWithGoogle(splash, "gail@example.com");
        // The server's message is shown exactly as sent.
        waitForText(splash, "An account already exists for gail@example.com. Log in with your password, then connect Google from your account.");
        assertFalse(User.getInstance().isLoggedIn());
    }

    @Test
    public void facebookSignUpCreatesALinkedAccountAndLogsIn() {
        SplashActivity splash = welcomeGate();
        continueWithFacebook(splash, "555", "fay@example.com");
        declineUpsell(splash);
        User user = User.getInstance();
        assertTrue(user.isLoggedIn());
        assertEquals("fay@example.com", user.getEmail());
        assertTrue(user.isFacebookConnected());
    }

    @Test
    public void facebookForALinkedAccountLogsIn() throws Exception {
        // The server's Facebook sign-up links the email to a token first, so the app's Facebook
        // path logs straight in.
        assertTrue(callServer("POST", "/services/v1/users/facebook/signup", "email=fay@example.com&fb_token=earlier")
                .get("success").getAsBoolean());
        SplashActivity splash = welcomeGate();
        continueWithFacebook(splash, "555", "fay@example.com");
        openWhenStarted(SalesActivity.class);
        assertTrue(User.getInstance().isLoggedIn());
        assertEquals("fay@example.com", User.getInstance().getEmail());
    }
}
