/*
 * Asks for the products grid of one sale, named by its id.
 */
package com.oblelio.android.events;

public class LaunchProductsGridEvent {

    private long saleId;

    public LaunchProductsGridEvent(long saleId) {
        this.saleId = saleId;
    }

    public long getSaleId() {
        return saleId;
    }
}
