package com.oblelio.android.events;

/**
 * Carries only the outcome. A failure arrives with the flag false.
 */
public class PayPalAddedEvent {
    /**
     * Whether the PayPal payment was added successfully.
     */
    public boolean isAddedSuccessfully = false;

    public PayPalAddedEvent(boolean isAddedSuccessfully) {
        this.isAddedSuccessfully = isAddedSuccessfully;
    }

}
