/*
 * Adds billing_agreement to the PayPalCancelParams fields, so a request sends token, ppt, next and
 * billing_agreement together.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class PayPalReturnParams extends PayPalCancelParams {

    @SerializedName("billing_agreement")
    public String billingAgreement;
}
