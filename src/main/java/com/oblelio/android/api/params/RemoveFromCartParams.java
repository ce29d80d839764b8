/*
 * Request body that removes one cart line, identified by its cart id, together with the user
 * token.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class RemoveFromCartParams extends UserAuthParams {

    @SerializedName("cart_id")
    public long cartId;

    /**
     * Takes CartItem.cartId, not CartItem.id.
     */
    public RemoveFromCartParams(long cartId) {
        this.cartId = cartId;
    }
}
