/*
 * Request body naming the saved shipping address id and the shipping method, plus the user token
 * from UserAuthParams.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class PayPalParams extends UserAuthParams {

    @SerializedName("shipping_address_id")
    public String shippingAddressId;

    @SerializedName("shipping_method")
    public String shippingMethod;
}
