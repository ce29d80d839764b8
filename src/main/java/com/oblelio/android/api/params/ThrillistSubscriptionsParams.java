/*
 * Request body that names one edition id, together with the user token.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class ThrillistSubscriptionsParams extends UserAuthParams {

    @SerializedName("edition_id")
    public int editionId;

    public ThrillistSubscriptionsParams(int editionId) {
        this.editionId = editionId;
    }
}
