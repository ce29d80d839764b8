/*
 * Color swatch for a product: id, color names, a hex color string and an image, with total
 * quantity and sale id kept as strings as read from JSON.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Swatch implements Serializable {
    private static final long serialVersionUID = -4162607372938968289L;

    public long id;

    @SerializedName("color_name")
    public String colorName;

    @SerializedName("solid_color_name")
    public String solidColorName;

    @SerializedName("hex_color")
    public String hexColor;

    @SerializedName("image")
    public String image;

    @SerializedName("total_quantity")
    public String totalQuantity;

    @SerializedName("sale_id")
    public String saleId;
}
