/*
 * Gson fills these fields from the server's keys. Being Serializable lets instances be passed
 * inside an Intent or a Bundle.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fields shared by saved shipping addresses and cards. id is a numeric string; state and
 * country are codes.
 */
public class BaseAddress implements Serializable {

    private static final long serialVersionUID = -2083466735011956370L;

    public String id;

    /**
     * A boolean here, while ShippingAddressParams sends is_primary as an int.
     */
    @SerializedName("is_primary")
    public boolean isPrimary;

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
}
