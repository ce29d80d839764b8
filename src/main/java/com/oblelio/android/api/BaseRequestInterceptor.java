package com.oblelio.android.api;

import com.oblelio.android.JTApp;

import retrofit.RequestInterceptor;

/**
 * Adds the app's source, country and currency to every shop request as query parameters.
 */
public class BaseRequestInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        JTApp app = JTApp.getInstance();
        request.addQueryParam("source", JTApp.API_SOURCE);
        request.addQueryParam("country", app.getCountryCode());
        request.addQueryParam("currency", app.getCurrencyCode());
    }
}
