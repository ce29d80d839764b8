/*
 * Exposes the address list taken from a shipping-address list response.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.ListOfShippingAddresses;
import com.oblelio.android.api.responses.ShippingAddress;

import java.util.List;

public class ShippingAddressesReceivedEvent
{

    private final List<ShippingAddress.Address> shippingAddresses;


    public ShippingAddressesReceivedEvent(ListOfShippingAddresses response)
    {
        super();
        // Only the response's address list is kept, by reference. The response must not be null,
        // or the constructor throws NullPointerException.
        this.shippingAddresses = response.addressList;
    }


    public List<ShippingAddress.Address> getShippingAddresses()
    {
        return shippingAddresses;
    }
}
