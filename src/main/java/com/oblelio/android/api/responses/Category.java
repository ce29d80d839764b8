/*
 * A category with its image URL and product count; the id is an int here, while Filters choice ids
 * are long.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Category implements Serializable {

    private static final long serialVersionUID = -7302957139420861733L;

    public int id;

    public String name;

    @SerializedName("img_url")
    public String imageURL;

    @SerializedName("total_products")
    public int totalProducts;
}
