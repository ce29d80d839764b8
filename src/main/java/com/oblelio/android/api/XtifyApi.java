package com.oblelio.android.api;

import com.oblelio.android.payload.XtifyPushMessage;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface XtifyApi {
    String API_URL = "http://api.xtify.com/2.0";

    /**
     * Send push message to specified Xtify devices
     * @param payload xtify payload
     */
    @POST("/push")
    void sendPushMessage(@Body XtifyPushMessage payload, Callback<String> callback);
}
