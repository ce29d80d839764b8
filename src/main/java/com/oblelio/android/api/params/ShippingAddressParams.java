/*
 * Request body holding the fields of one shipping address with the inherited user token; the
 * caller assigns every field.
 */
package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * validate 1 asks the server to check the address, 0 sends it as is.
 */
public class ShippingAddressParams extends UserAuthParams {

    public String name;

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

    /**
     * An int field the caller leaves unset is 0, so isPrimary and validate then go out as 0 and
     * the address is sent as is.
     */
    @SerializedName("is_primary")
    public int isPrimary;

    public int validate;

    @SerializedName("address_source")
    public String addressSource;
}
