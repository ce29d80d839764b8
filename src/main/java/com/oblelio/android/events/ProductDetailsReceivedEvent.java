/*
 * Carries a product details response to subscribers; the reference is set once in the constructor
 * and returned unchanged by the getter.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.ProductDetailsResponse;

public class ProductDetailsReceivedEvent
{

    private final ProductDetailsResponse productDetailsResponse;


    public ProductDetailsReceivedEvent(ProductDetailsResponse response)
    {
        this.productDetailsResponse = response;
    }


    public ProductDetailsResponse getProductDetailsResponse()
    {
        return productDetailsResponse;
    }
}
