/*
 * The shopping cart as the server sends it: the lines, the totals as strings and a reservation
 * deadline. The object records the device time when it was created, so getTimeOffset can relate
 * the server clock to the device clock, and isExpired uses that offset to judge the deadline in
 * server time.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.JTApp;
import com.oblelio.android.utils.DateTimeHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Money amounts stay strings as sent. cartExpiration and currentTime are New York times in the
 * format yyyy-MM-dd HH:mm:ss; cartExpiration is null once nothing is reserved.
 */
public class Cart implements Serializable {

    private static final long serialVersionUID = 6094537384851036129L;

    public CartItem[] items;

    /**
     * Quantity of the items still reserved.
     */
    public int qty;

    /**
     * Quantity of the items whose reservation lapsed.
     */
    public int expired;

    @SerializedName("cart_expiration")
    public String cartExpiration;

    @SerializedName("current_time")
    public String currentTime;

    @SerializedName("est_delivery")
    public String estDelivery;

    public String subtotal;

    public String total;

    public String saved;

    public String shipping;

    public String tax;

    public String customs;

    public String discount;

    @SerializedName("coupon_discount")
    public String couponDiscount;

    @SerializedName("giftcard_payment")
    public String giftCard;

    @SerializedName("formatted_summary")
    public List<SummaryItem> summaryItems;

    @SerializedName("shipping_exclusions")
    public ShippingExclusions shippingExclusions;

    /**
     * Device time when this cart was built, the moment its currentTime was read.
     */
    private final long receivedTime = System.currentTimeMillis();

    public boolean hasAnyItems() {
        // A null array and an empty array both give false.
        return items != null && items.length > 0;
    }

    public boolean hasExpiredItems() {
        return expired > 0;
    }

    public boolean hasShippingExclusion() {
        // Reads only the cart's own exclusions; CartResponse holds a separate top-level copy that
        // this method does not look at.
        return shippingExclusions != null && shippingExclusions.hasExclusions;
    }

    /**
     * A missing or unparsable expiration counts as expired.
     */
    public boolean isExpired() {
        // Subtracting the offset turns the device's current time into server time. Example: an
        // offset of 10000 and a device time of 1020000 give 1010000, so an expiry of 1005000
        // counts as expired.
        return JTApp.getExpiryTimeMillis(cartExpiration) < System.currentTimeMillis() - getTimeOffset();
    }

    /**
     * Device clock minus server clock in milliseconds, or 0 when the server sent no time.
     */
    public long getTimeOffset() {
        // Parsed again on every call. Example: a cart received at device time 1000000 ms with a
        // server time of 990000 gives an offset of 10000.
        Date serverTime = DateTimeHelper.parseNewYorkTimestamp(currentTime);
        return serverTime != null ? receivedTime - serverTime.getTime() : 0;
    }
}
