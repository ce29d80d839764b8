/*
 * Request body with an email address for a password reset; it does not extend UserAuthParams and
 * carries the client token instead of a user token.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.JTApp;

/**
 * Sent with the client access token.
 */
public class ResetPasswordParams {

    public String email;

    @SerializedName("oauth_token")
    public String clientAccessToken = JTApp.getInstance().getClientAccessToken();

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
