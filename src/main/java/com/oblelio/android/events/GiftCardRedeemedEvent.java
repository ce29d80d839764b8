/*
 * Delivers the balance left after a gift card is redeemed, as the unparsed string.
 */
package com.oblelio.android.events;

public class GiftCardRedeemedEvent {
    private final String balance;

    public GiftCardRedeemedEvent(String balance) {
        this.balance = balance;
    }

    public String getBalance() {
        return balance;
    }
}
