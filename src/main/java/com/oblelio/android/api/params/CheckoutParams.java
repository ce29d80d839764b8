package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class CheckoutParams extends UserAuthParams {

    @SerializedName("address_id")
    public String addressId;

    @SerializedName("ship_mode")
    public String shipMode;

    @SerializedName("payment_method_id")
    public String paymentMethodId;

    @SerializedName("payment_method_type")
    public String paymentMethodType;
}
