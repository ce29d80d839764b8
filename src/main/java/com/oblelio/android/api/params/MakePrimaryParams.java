/*
 * Request body whose isPrimary is preset to 1, so callers only rely on the user token, which is
 * read at construction.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class MakePrimaryParams extends UserAuthParams {

    @SerializedName("is_primary")
    public int isPrimary = 1;
}
