/*
 * Short sale record with id, name, image, end date and estimated delivery text, read by both
 * product responses from their "sale" key.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SaleDetail implements Serializable {
    private static final long serialVersionUID = 6300800408273892518L;

    public long id;

    public String name;

    public String image;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("est_delivery")
    public String estDelivery;
}
