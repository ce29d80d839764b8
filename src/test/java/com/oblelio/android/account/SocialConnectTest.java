package com.oblelio.android.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.oblelio.android.R;
import com.oblelio.android.activities.AccountActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14. Google and Facebook can't be reached here; the steps that need them are stood in for at
 * their narrowest points: the device has Play services and Google grants a token for the account
 * picked in the system's picker; Facebook's login screen hands back a token (its result built as the
 * SDK's LoginActivity builds it), and the Graph API answers "me" with the person's profile through
 * the SDK's own response parsing.
 */
@Config(shadows = {SocialConnectTest.PlayServicesPresent.class, SocialConnectTest.GoogleTokens.class,
        SocialConnectTest.GraphMe.class})
public class SocialConnectTest extends AccountTestCase {

    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class GoogleTokens {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "google-token-" + accountName;
        }
    }

    @Implements(Request.class)
    public static class GraphMe {
        static final String ME = "{\"id\":\"7001\",\"name\":\"Ann Fb\",\"email\":\"ann.fb@example.com\"}";

        @RealObject
        Request request;

        @Implementation
        protected RequestAsyncTask executeAsync() {
            assertEquals("me", request.getGraphPath());
            Request.executeConnectionAndWait(new HttpURLConnection(null) {
                @Override
                public int getResponseCode() {
                    return 200;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(ME.getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            }, Collections.singletonList(request));
            return null;
        }
    }

    @After
    public void closeFacebookSession() {
        Session.setActiveSession(null);
    }

    /** The person logs in on Facebook's login screen, which grants the permissions asked for. */
    private static void logInOnFacebook(Activity screen, String token) throws Exception {
        IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        Object request = login.intent.getSerializableExtra("request");
        Class<?> requestClass = Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest");
        List<String> permissions = ReflectionHelpers.callInstanceMethod(requestClass, request, "getPermissions");
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token,
                new Date(System.currentTimeMillis() + 3_600_000L), new Date(), AccessTokenSource.WEB_VIEW, permissions);
        Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.AuthorizationClient$Result"),
                "createTokenResult", ClassParameter.from(requestClass, request),
                ClassParameter.from(AccessToken.class, accessToken));
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(ReflectionHelpers.<String>getStaticField(LoginActivity.class, "RESULT_KEY"),
                        (java.io.Serializable) result));
    }

    private AccountActivity openAccount() {
        logIn();
        AccountActivity account = openFromDrawer(start(), 2, AccountActivity.class);
        waitFor(() -> account.findViewById(R.id.button_account_google).isEnabled());
        return account;
    }

    private static void waitForLabel(Activity screen, int buttonId, int label) {
        waitFor(() -> ((Button) screen.findViewById(buttonId)).getText().toString().equals(screen.getString(label)));
    }

    @Test
    public void googleAccountIsConnectedThenDisconnected() {
        AccountActivity account = openAccount();
        waitForLabel(account, R.id.button_account_google, R.string.account_connect_google);

        account.findViewById(R.id.button_account_google).performClick();
        IntentForResult picker = shadowOf(account).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        shadowOf(account).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        waitForCrouton(account, account.getString(R.string.account_connected_google));
        assertEquals(account.getString(R.string.account_disconnect_google),
                ((Button) account.findViewById(R.id.button_account_google)).getText().toString());
        assertTrue(serverUser().google.connected);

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
        assertEquals("7001", serverUser().facebook.id);
        assertEquals("ann.fb@example.com", serverUser().facebook.email);

        account.findViewById(R.id.button_account_facebook).performClick();
        waitForCrouton(account, account.getString(R.string.account_disconnected_facebook));
        waitForLabel(account, R.id.button_account_facebook, R.string.account_connect_facebook);
        assertFalse(serverUser().facebook.connected);
        assertEquals(null, Session.getActiveSession());
    }
}
