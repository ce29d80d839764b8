/*
 * Paged product listing that other responses extend, pairing the products of one page with the
 * filter choices offered for the listing.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a product listing; totalProducts counts every page.
 */
public class BaseProductsResponse extends BaseResponse {

    private static final long serialVersionUID = 5129837516029837461L;

    public List<Product> products;

    /**
     * Comparing this total with the number of products loaded so far tells whether another page
     * remains.
     */
    @SerializedName("total_products")
    public long totalProducts;

    public Filters filters;
}
