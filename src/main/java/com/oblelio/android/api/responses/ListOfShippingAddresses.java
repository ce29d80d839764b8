/*
 * Response holding saved shipping addresses from the "addresses" key; setAddresses replaces the
 * whole list reference rather than merging entries.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ListOfShippingAddresses extends BaseResponse implements Serializable {

    private static final long serialVersionUID = 7591083786671117656L;

    @SerializedName("addresses")
    public List<ShippingAddress.Address> addressList;

    public void setAddresses(List<ShippingAddress.Address> addresses){
        this.addressList = addresses;
    }

}
