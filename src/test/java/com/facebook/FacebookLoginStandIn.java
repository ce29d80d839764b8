/*
 * Builds the result intent from the login intent. It takes the SDK's serialized authorization
 * request, makes a token that expires 3,600,000 ms from now, and wraps both in a token result
 * under LoginActivity's result key.
 */
package com.facebook;

import android.content.Intent;

import java.util.Date;

/**
 * Stand-in for Facebook's login screen (the Facebook app or its web dialog), which can't run
 * here: the result the SDK's LoginActivity hands back to the app once the user has logged in.
 * It lives in the SDK's package because that result type is package-private.
 */
public final class FacebookLoginStandIn {

    private FacebookLoginStandIn() {
    }

    /** The RESULT_OK data for the login intent the SDK started, granting the token with the requested permissions. */
    public static Intent loggedIn(Intent loginIntent, String token) {
        // The intent must be one the SDK started with its request under "request"; otherwise
        // request is null and getPermissions throws.
        AuthorizationClient.AuthorizationRequest request =
                (AuthorizationClient.AuthorizationRequest) loginIntent.getSerializableExtra("request");
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token,
                new Date(System.currentTimeMillis() + 3_600_000L), new Date(),
                AccessTokenSource.WEB_VIEW, request.getPermissions());
        return new Intent().putExtra(LoginActivity.RESULT_KEY,
                AuthorizationClient.Result.createTokenResult(request, accessToken));
    }
}
