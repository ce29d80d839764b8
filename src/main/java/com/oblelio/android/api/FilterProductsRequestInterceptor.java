package com.oblelio.android.api;

import com.oblelio.android.payload.FilterPreferencesPayload;

/**
 * Adds the id of each chosen filter as a query parameter; filters left unset are not sent.
 */
public class FilterProductsRequestInterceptor extends BaseRequestInterceptor {

    private final FilterPreferencesPayload filters;

    public FilterProductsRequestInterceptor(FilterPreferencesPayload filters) {
        this.filters = filters;
    }

    @Override
    public void intercept(RequestFacade request) {
        super.intercept(request);
        if (filters.sort != null) {
            request.addQueryParam("sort", filters.sort.id);
        }
        if (filters.size != null) {
            request.addQueryParam("size_id", String.valueOf(filters.size.id));
        }
        if (filters.brand != null) {
            request.addQueryParam("brand_id", String.valueOf(filters.brand.id));
        }
        if (filters.color != null) {
            request.addQueryParam("color_id", String.valueOf(filters.color.id));
        }
        if (filters.department != null) {
            request.addQueryParam("department_id", String.valueOf(filters.department.id));
        }
    }
}
