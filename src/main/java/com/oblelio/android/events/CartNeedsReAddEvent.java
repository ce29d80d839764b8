/*
 * Names a cart line to add again, given by its sale id, SKU and quantity, in immutable public
 * fields.
 */
package com.oblelio.android.events;

public class CartNeedsReAddEvent {
    public final long saleId;
    public final String sku;
    public final int qty;

    public CartNeedsReAddEvent(long saleId, String sku, int qty) {
        this.saleId = saleId;
        this.sku = sku;
        this.qty = qty;
    }
}
