/*
 * Token request body for the OAuth password grant, sending the app's client id and secret together
 * with the user's credentials.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.EnvironmentPrivate;

/**
 * For a Facebook or Google login, password holds that service's access token and authType names
 * the service ("facebook" or "google"); for an email login authType is null and is not sent.
 */
public class UserTokenParams {

    /**
     * Field initializers run before either constructor body, so every instance gets grantType,
     * clientId and clientSecret.
     */
    @SerializedName("grant_type")
    public String grantType = "password";

    @SerializedName("client_id")
    public String clientId = EnvironmentPrivate.ObleLioApi.CLIENT_ID;

    @SerializedName("client_secret")
    public String clientSecret = EnvironmentPrivate.ObleLioApi.CLIENT_SECRET;

    public String username;

    public String password;

    @SerializedName("auth_type")
    public String authType;

    /**
     * Email login path: delegates to the three-argument constructor with a null authType.
     */
    public UserTokenParams(String username, String password) {
        this(username, password, null);
    }

    public UserTokenParams(String username, String password, String authType) {
        this.username = username;
        this.password = password;
        this.authType = authType;
    }
}
