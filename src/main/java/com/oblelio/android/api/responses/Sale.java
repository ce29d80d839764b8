/*
 * A sale event with images, a type, start and end dates as strings, the brands and sizes it
 * covers, and a timer flag.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sale implements Serializable {
    private static final long serialVersionUID = -9056975727482691573L;

    public long id;

    public String name;

    public String image;

    @SerializedName("wide_image")
    public String wideImage;

    public String type;

    @SerializedName("end_date")
    public String endDate;

    @SerializedName("start_date")
    public String startDate;

    public Brand[] brands;

    public Size[] sizes;

    /**
     * Boxed Boolean, so it stays null when the JSON omits show_timer rather than defaulting to
     * false.
     */
    @SerializedName("show_timer")
    public Boolean showTimer;

}
