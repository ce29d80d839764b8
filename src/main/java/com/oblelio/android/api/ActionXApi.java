package com.oblelio.android.api;

import retrofit.http.GET;
import retrofit.http.Query;

public interface ActionXApi {

    /**
     * Both user ids go out under the repeated key i; null values are left out.
     */
    @GET("/")
    void request(@Query("token") String advertiserToken,
            @Query("i") String userId1,
            @Query("i") String userId2,
            @Query("metric") String marketingMetric,
            @Query("session") String userSession,
            @Query("device") String deviceInfo,
            @Query("action") String action,
            @Query("v") String extraV,
            ApiCallback<String> callback);
}
