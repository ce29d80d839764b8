package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

/**
 * The field names are the wire keys, except the client access token, sent as oauth_token.
 */
public class EventTrackingParams {

    public String DeviceID;

    public String model;

    public String appID;

    public String event;

    public String osVersion;

    public String xid;

    @SerializedName("oauth_token")
    public String clientAccessToken;
}
