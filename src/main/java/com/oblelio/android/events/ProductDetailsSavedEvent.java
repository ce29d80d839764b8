/*
 * Wraps a single saved product so subscribers can read it; the reference is fixed at construction.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Product;

public class ProductDetailsSavedEvent
{

    private final Product product;


    public ProductDetailsSavedEvent(Product product)
    {
        this.product = product;
    }


    public Product getProduct()
    {
        return product;
    }
}
