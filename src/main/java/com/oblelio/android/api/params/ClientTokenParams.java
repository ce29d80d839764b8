package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.EnvironmentPrivate;

public class ClientTokenParams {

    @SerializedName("grant_type")
    public String grantType = "client_credentials";

    @SerializedName("client_id")
    public String clientId = EnvironmentPrivate.ObleLioApi.CLIENT_ID;

    @SerializedName("client_secret")
    public String clientSecret = EnvironmentPrivate.ObleLioApi.CLIENT_SECRET;
}
