/*
 * Response whose "data" object is parsed into PayPalRedirectResponse, which carries the redirect
 * value, a token and the currency for a PayPal checkout step.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PayPalCheckoutResponse extends BaseResponse implements Serializable {

    private static final long serialVersionUID = -3427518409501494891L;

    @SerializedName("data")
    public PayPalRedirectResponse payPalRedirectResponse;

    public class PayPalRedirectResponse implements Serializable {
        public String redirect;

        public String token;

        public Currency currency;
    }
}
