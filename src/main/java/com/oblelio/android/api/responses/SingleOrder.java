/*
 * Wraps one order under the "order" key. SingleOrderPayload repeats most of Order's fields and
 * adds an estimated delivery date, but it has no coupon list, no customs field and no hasCustoms.
 * It reuses Order.Shipping, Order.Payment and OrderItem for its nested parts.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SingleOrder implements Serializable {

    private static final long serialVersionUID = 8636968191364607410L;

    @SerializedName("order")
    public SingleOrderPayload order;

    public class SingleOrderPayload implements Serializable {

        private static final long serialVersionUID = 8038314917066206357L;

        public int id;

        public String created;

        public Currency currency;

        public String status;

        /**
         * Only this payload carries est_delivery_date; Order has no such field.
         */
        @SerializedName("est_delivery_date")
        public String estDeliveryDate;

        @SerializedName("giftcard_payment")
        public String giftCard;

        public String discount;

        public String total;

        public String subtotal;

        @SerializedName("shipping_cost")
        public String shippingCost;

        public String tax;

        @SerializedName("tracking_nr")
        public String trackingNumber;

        @SerializedName("formatted_summary")
        public List<SummaryItem> formattedSummary;

        public String saved;

        public String retail;

        public Order.Shipping shipping;

        public Order.Payment payment;

        public List<OrderItem> items;
    }
}
