/*
 * Sign-up request body with no constructor, so the caller sets every field, including the client
 * token. Unlike most params it does not extend UserAuthParams.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * method is "email" or "google". The client access token goes out as oauth_token.
 */
public class SignUpParams {

    public String method;

    public String email;

    public String password;

    public String zip;

    @SerializedName("is_21")
    public int is21;

    @SerializedName("oauth_token")
    public String clientAccessToken;

    @SerializedName("google_access_token")
    public String googleAccessToken;
}
