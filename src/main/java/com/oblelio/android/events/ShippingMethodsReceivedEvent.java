/*
 * Holds the shipping method array as received; the same array is returned, so a change made by one
 * subscriber is seen by the others.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.ShippingMethod;

public class ShippingMethodsReceivedEvent
{

    private final ShippingMethod[] shippingMethods;


    public ShippingMethodsReceivedEvent(ShippingMethod[] response)
    {
        super();
        this.shippingMethods = response;
    }


    public ShippingMethod[] getShippingMethods()
    {
        return shippingMethods;
    }
}
