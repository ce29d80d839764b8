/*
 * A past order as returned by the API, with money amounts kept as strings. It also holds the
 * formatted summary lines, the shipping and payment details, and the items. hasCustoms reads the
 * customs string to decide whether a positive customs fee applies.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {

    private static final long serialVersionUID = -2171975515699352415L;

    public int id;

    public String created;

    public String status;

    public String total;

    @SerializedName("giftcard_payment")
    public String giftCard;

    public List<Coupon> coupon;
    
    public String discount;

    public String subtotal;

    @SerializedName("shipping_cost")
    public String shippingCost;

    public String tax;

    /**
     * Kept as text; hasCustoms parses it again on each call.
     */
    public String customs;

    @SerializedName("tracking_nr")
    public String trackingNumber;

    public Currency currency;

    @SerializedName("formatted_summary")
    public List<SummaryItem> formattedSummary;

    public String saved;

    public String retail;

    public Shipping shipping;

    public Payment payment;

    public List<OrderItem> items;

    /**
     * Shipping destination and method; SingleOrder reuses this type.
     */
    public class Shipping implements Serializable {
        private static final long serialVersionUID = 5418531238151390525L;

        public String method;

        public String carrier;

        @SerializedName("first_name")
        public String firstName;

        @SerializedName("last_name")
        public String lastName;

        public String address;

        public String address2;

        public String city;

        public String country;

        public String state;

        public String zip;
    }

    /**
     * Payment summary; SingleOrder reuses this type too.
     */
    public class Payment implements Serializable {
        private static final long serialVersionUID = 2942012371356107284L;

        public String type;

        public String code;

        public String details;

        @SerializedName("last_four")
        public String lastFour;

        public String vendor;

        public String email;
    }

    /**
     * Returns true only if customs parses as a number above zero, so "12.50" gives true while "0"
     * or "0.00" gives false. A null or non-numeric value makes parseDouble throw, the empty catch
     * swallows that, and the result stays false.
     */
    public boolean hasCustoms() {
        boolean returnValue = false;
        
        try {
            double customsFee = Double.parseDouble(customs);
            
            if (customsFee > 0) {
                returnValue = true;
            }
        } catch (Exception e) {}
        
        return returnValue;
    }
}
