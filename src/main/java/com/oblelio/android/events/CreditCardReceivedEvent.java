/*
 * Delivers a list of the user's credit cards to subscribers.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.ListOfCreditCards;

import java.util.List;

public class CreditCardReceivedEvent {
    /**
     * Holds the reference passed in, so it may be null or empty.
     */
    private final List<ListOfCreditCards.CreditCard> creditCards;

    public CreditCardReceivedEvent(List<ListOfCreditCards.CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

    public List<ListOfCreditCards.CreditCard> getCreditCards() {
        return creditCards;
    }
}
