/*
 * Adds no fields to BaseProductsResponse; only its type marks search results.
 */
package com.oblelio.android.api.responses;

public class SearchProductsResponse extends BaseProductsResponse {

    private static final long serialVersionUID = -6940455185834016271L;
}
