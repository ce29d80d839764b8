/*
 * Base request body that most params extend. Java runs this constructor before any subclass field
 * initializer or constructor body, so every subclass instance carries the token that was current
 * when it was built. An object kept past a logout or a token change still sends the old token.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.model.User;

/**
 * Carries the user access token held when the params are built.
 */
public class UserAuthParams {

    @SerializedName("oauth_token")
    public String oauthToken;

    public UserAuthParams() {
        oauthToken = User.getInstance().getUserAccessToken();
    }
}
