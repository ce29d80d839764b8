/*
 * Holds the parsed health check: whether maintenance is on, the message to show, and whether the
 * listed caches must be cleared.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class HealthResponse extends BaseResponse implements Serializable {

    private static final long serialVersionUID = -7526099441108072043L;

    @SerializedName("maintenance_artemis_id")
    public int artemisId;

    @SerializedName("caches")
    public List<String> caches;

    @SerializedName("maintenance_copy")
    public String message;

    @SerializedName("cache_bust_requried")
    public boolean cacheBustRequired;

    /**
     * Defaults to false and stays false unless the JSON carries a "maintenance" key.
     */
    public boolean maintenance = false;

}
