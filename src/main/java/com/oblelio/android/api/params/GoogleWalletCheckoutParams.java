/*
 * Every value, including the expiry month and year, goes out as a string under its annotated or
 * field name, and UserAuthParams fills in the user token when the object is built.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * Pays with the card details of a Google Wallet full wallet; type is the payment method type.
 */
public class GoogleWalletCheckoutParams extends UserAuthParams {

    /**
     * addressId and shipMode choose the saved address and the shipping mode, separate from the
     * billing fields further down.
     */
    @SerializedName("address_id")
    public String addressId;

    @SerializedName("ship_mode")
    public String shipMode;

    @SerializedName("payment_method_type")
    public String type;

    @SerializedName("card_number")
    public String cardNumber;

    public String cvv;

    @SerializedName("exp_month")
    public String expMonth;

    @SerializedName("exp_year")
    public String expYear;

    @SerializedName("full_name")
    public String fullName;

    public String address;

    public String city;

    public String state;

    public String country;

    public String zip;

    public String phone;

    public String email;

    public String description;

    @SerializedName("object_id")
    public String objectId;
}
