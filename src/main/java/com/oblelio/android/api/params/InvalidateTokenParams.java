/*
 * Request body that sends the current user token together with the app's client id and secret.
 * Field initializers run at construction, so whichever token User returns at that moment is the
 * one that is sent.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.EnvironmentPrivate;
import com.oblelio.android.model.User;

/**
 * Captures the user token on construction, before logout wipes it.
 */
public class InvalidateTokenParams {

    public String token = User.getInstance().getUserAccessToken();

    @SerializedName("client_id")
    public String clientId = EnvironmentPrivate.ObleLioApi.CLIENT_ID;

    @SerializedName("client_secret")
    public String clientSecret = EnvironmentPrivate.ObleLioApi.CLIENT_SECRET;
}
