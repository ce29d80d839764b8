/*
 * Groups two Robolectric shadows under a holder class that cannot be instantiated. PlayServices
 * reports Play services as available, whatever the context. AuthUtil hands back a token built from
 * the account name, ignoring the scope. The app's sign-in code then carries on from that token
 * with no Google app or server involved.
 */
package com.oblelio.android.standins;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-ins for the two Play services steps that need Google's own app and servers: the check
 * that Play services is installed, and the OAuth token for the account the user picked. The
 * app's own code runs on from the token (GooglePlusHelper.signupWithGoogle and the login chain).
 */
public final class ShadowGooglePlay {

    private ShadowGooglePlay() {
    }

    /** A device with Play services installed and up to date. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS, so no code path for a missing or outdated Play services is reached.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Google grants a token for the chosen account. */
    @Implements(GoogleAuthUtil.class)
    public static class AuthUtil {
        @Implementation
        public static String getToken(Context context, String accountName, String scope) {
            // For example, the account "tester" gives "google-token-tester", and the same account
            // always gives the same token.
            return "google-token-" + accountName;
        }
    }
}
