/*
 * Request body that names one saved payment method by its id.
 */
package com.oblelio.android.api.params;

/**
 * type is the payment method type, "c" for a card or "p" for PayPal.
 */
public class PaymentMethodParams extends UserAuthParams {

    public String id;

    public String type;

    /**
     * Sets only id; type stays null until the caller assigns it.
     */
    public PaymentMethodParams(String id) {
        this.id = id;
    }
}
