/*
 * Carries the token response from a completed signup to subscribers, unchanged from the
 * constructor argument.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.TokenResponse;

public class SignupCompletedEvent
{

    private TokenResponse tokenResponse;


    public SignupCompletedEvent(TokenResponse tr)
    {
        this.tokenResponse = tr;
    }


    public TokenResponse getTokenResponse()
    {
        return tokenResponse;
    }
}
