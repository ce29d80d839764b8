/*
 * Checkout response that returns the order id.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

public class CheckoutResponse extends BaseResponse {

    private static final long serialVersionUID = 3871050662311790342L;

    @SerializedName("order_id")
    public long orderId;
}
