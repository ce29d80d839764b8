package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * Fields left null are not sent, so the server changes only those given; dailyNewsletter is
 * always sent.
 */
public class EditUserParams extends UserAuthParams {

    public String email;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    public String birthday;

    public String gender;

    @SerializedName("daily_newsletter")
    public int dailyNewsletter;
}
