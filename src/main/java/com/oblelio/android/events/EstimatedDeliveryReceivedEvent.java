/*
 * Delivers an estimated delivery value as a plain string, stored without any parsing.
 */
package com.oblelio.android.events;

public class EstimatedDeliveryReceivedEvent {
    private String estDelivery;

    public EstimatedDeliveryReceivedEvent(String estDelivery) {
        this.estDelivery = estDelivery;
    }

    public String getEstDelivery() {
        return estDelivery;
    }
}
