/*
 * Response whose "options" array is parsed into ShippingMethod entries, which compare by rate.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShippingMethodsResponse extends BaseResponse implements Serializable {

    private static final long serialVersionUID = -5063211026418752930L;

    @SerializedName("options")
    public ShippingMethod[] shippingMethods;
}
