/*
 * Response carrying a list of Order records read from the "orders" key.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListOfOrders extends BaseResponse {
    private static final long serialVersionUID = -2716054827000785418L;

    @SerializedName("orders")
    public List<Order> ordersList;
}
