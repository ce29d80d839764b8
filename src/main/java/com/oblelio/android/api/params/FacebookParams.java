package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * Connect and disconnect send the user token; a signup replaces it with the client token.
 */
public class FacebookParams extends UserAuthParams {

    public String email;

    @SerializedName("fb_token")
    public String fbToken;

    public void setSignupParams(String clientAccessToken) {
        oauthToken = clientAccessToken;
    }
}
