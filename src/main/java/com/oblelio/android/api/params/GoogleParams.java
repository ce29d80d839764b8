/*
 * Request body carrying a Google access token next to the user token that UserAuthParams reads at
 * construction.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class GoogleParams extends UserAuthParams {

    @SerializedName("google_access_token")
    public String googleAccessToken;

    public GoogleParams(String googleAccessToken) {
        this.googleAccessToken = googleAccessToken;
    }
}
