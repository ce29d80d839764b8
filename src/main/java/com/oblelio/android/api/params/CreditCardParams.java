package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class CreditCardParams extends UserAuthParams {

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public String company;

    public String address;

    public String address2;

    public String city;

    public String state;

    public String zip;

    public String country;

    public String phone;

    @SerializedName("card_number")
    public String cardNumber;

    public String cvv;

    @SerializedName("exp_month")
    public String expirationMonth;

    @SerializedName("exp_year")
    public String expirationYear;

    @SerializedName("is_primary")
    public int isPrimary;
}
