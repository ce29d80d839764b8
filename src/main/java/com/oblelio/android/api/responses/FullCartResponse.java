/*
 * Gson maps the cart payload onto this one object. It bundles the cart with the saved addresses,
 * payment methods, shipping choices and exclusions that checkout reads, plus the ids of the
 * currently selected address and ship mode.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FullCartResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = -421853596151092427L;

    @SerializedName("addresses")
    public List<ShippingAddress.Address> addressList;

    @SerializedName("payment_methods")
    public PaymentMethodsResponse.PaymentMethods paymentResponse;

    @SerializedName("shipping_methods")
    public ShippingMethod[] shippingMethods;

    @SerializedName("shipping_exclusions")
    public ShippingExclusions shippingExclusions;

    @SerializedName("active_address_id")
    public String activeAddressId;

    /**
     * Same string form as ShippingMethod.shipmode, which ShippingMethod.getId returns.
     */
    @SerializedName("active_shipmode")
    public String activeShippingMode;

    public Cart cart;
}
