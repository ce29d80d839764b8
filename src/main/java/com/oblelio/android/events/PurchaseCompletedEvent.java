/*
 * Records one completed purchase: order id, item count, total and payment type, all set in the
 * constructor and only read back through getters.
 */
package com.oblelio.android.events;

public class PurchaseCompletedEvent
{

    /**
     * Expected values for paymentType; the constructor does not check its argument against them,
     * so any string is stored.
     */
    public static final String PAYMENT_TYPE_CREDIT_CARD = "CreditCard";
    public static final String PAYMENT_TYPE_PAYPAL = "PayPal";
    public static final String PAYMENT_TYPE_GOOGLE_WALLET = "GoogleWallet";

    private long   orderId;
    private long   numItems;
    /**
     * The total is kept as the string it was given, with no parsing or formatting.
     */
    private String total;
    private String paymentType;


    public PurchaseCompletedEvent(long orderId, long numItems, String total, String paymentType)
    {
        this.orderId = orderId;
        this.numItems = numItems;
        this.total = total;
        this.paymentType = paymentType;
    }


    public long getOrderId()
    {
        return orderId;
    }


    public long getNumItems()
    {
        return numItems;
    }


    public String getTotal()
    {
        return total;
    }


    public String getPaymentType()
    {
        return paymentType;
    }
}
