/*
 * Cart response with the standard status fields.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

public class CartResponse extends BaseResponse {

    private static final long serialVersionUID = -6601972452071305512L;

    public Cart cart;

    /**
     * Top-level exclusions, separate from cart.shippingExclusions, which is the copy
     * Cart.hasShippingExclusion reads.
     */
    @SerializedName("shipping_exclusions")
    public ShippingExclusions shippingExclusions;
}
