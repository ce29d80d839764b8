/*
 * A named location edition with an id, latitude and longitude coordinates, and flags for whether
 * it is active or coming soon.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ThrillistEdition implements Serializable {

    private static final long serialVersionUID = -2697627420426782394L;

    public int id;

    public String name;

    public double lat;

    public double lng;

    public boolean active;

    @SerializedName("coming_soon")
    public boolean comingSoon;
}
