/*
 * Takes the Currency from the product-details response of a ProductDetailsReceivedEvent and keeps
 * that source event as well, so subscribers get both.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Currency;

import hugo.weaving.DebugLog;

public class CurrencySavedEvent {

    private final Currency currency;
    private final ProductDetailsReceivedEvent productDetailsReceivedEvent;

    @DebugLog
    public CurrencySavedEvent(ProductDetailsReceivedEvent productDetailsReceivedEvent) {
        this.productDetailsReceivedEvent = productDetailsReceivedEvent;
        currency = productDetailsReceivedEvent.getProductDetailsResponse().currency;
    }

    @DebugLog
    public Currency getCurrency() {
        return currency;
    }

    public ProductDetailsReceivedEvent getProductDetailsReceivedEvent() {
        return productDetailsReceivedEvent;
    }
}
