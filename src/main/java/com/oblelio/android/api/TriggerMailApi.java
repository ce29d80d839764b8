package com.oblelio.android.api;

import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The call is synchronous, and the data goes in the query string, not the body.
 */
public interface TriggerMailApi {
    String API_URL = "https://triggeredmail.appspot.com";

    /**
     * Track an event on trigger mail
     * @param data track data
     */
    @POST("/api/track/mobile/v1")
    String track(@Query("data") String data);
}
