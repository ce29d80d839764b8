/*
 * Response holding one address plus a second one read from the "validate_address" key. The nested
 * Address type doubles as a checkout option, with a readable title and a string id.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.activities.CheckoutActivity;

public class ShippingAddress extends BaseResponse {

    private static final long serialVersionUID = -5564289325048731384L;

    public Address address;

    @SerializedName("validate_address")
    public Address validateAddress;

    public class Address extends BaseAddress implements CheckoutActivity.CheckoutOption  {
        private static final long serialVersionUID = 1761849154275517732L;

        public String name;

        @Override
        public String getTitle() {
            // Joins name and address with " - ", so "Home" and "1 Main St" give "Home - 1 Main
            // St". Java string concatenation prints "null" for either part if it is missing.
            return name + " - " + address;
        }

        @Override
        public String getId() {
            return id;
        }
    }
}
