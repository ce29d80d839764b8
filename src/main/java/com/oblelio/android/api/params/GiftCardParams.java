/*
 * Request body carrying a gift card code, a saved address id and a payment method type and id; the
 * user token comes from UserAuthParams when the object is built.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class GiftCardParams extends UserAuthParams {

    public String code;

    @SerializedName("address_id")
    public String addressId;

    @SerializedName("payment_method_type")
    public String paymentMethodType;

    @SerializedName("payment_method_id")
    public String paymentMethodId;
}
