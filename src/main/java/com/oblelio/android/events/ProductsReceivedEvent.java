/*
 * Holds the products response given at construction and returns that same reference to any
 * subscriber that reads it.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.ProductsResponse;

public class ProductsReceivedEvent
{

    private final ProductsResponse productsResponse;


    public ProductsReceivedEvent(ProductsResponse response)
    {
        this.productsResponse = response;
    }


    public ProductsResponse getProductsResponse()
    {
        return productsResponse;
    }
}
