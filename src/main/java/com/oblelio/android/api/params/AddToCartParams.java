package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * Built by AddToCartParamsBuilder; unit is set by callers that re-add an expired item.
 */
public class AddToCartParams extends UserAuthParams {

    public String sku;

    public int qty;

    @SerializedName("sale_id")
    public long saleId;

    @SerializedName("object_id")
    public long objectId;

    @SerializedName("object_type")
    public String objectType;

    @SerializedName("shop_id")
    public int shopId;

    public String source;

    @SerializedName("device_orientation")
    public String deviceOrientation;

    @SerializedName("device_version")
    public String deviceVersion;

    @SerializedName("device_string")
    public String deviceString;

    @SerializedName("app_version")
    public String appVersion;

    @SerializedName("referrer_object_type")
    public String referrerObjectType;

    @SerializedName("referrer_object_id")
    public String referrerObjectId;

    public String url;

    public String unit;
}
