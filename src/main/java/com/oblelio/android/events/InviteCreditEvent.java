/*
 * Holds an invite credit given either as text or as a float.
 */
package com.oblelio.android.events;

public class InviteCreditEvent {

    private String creditString;
    private float creditFloat;

    public InviteCreditEvent(String creditAmount) {
        this.creditString = creditAmount;
    }

    public InviteCreditEvent(float creditAmount) {
        this.creditFloat = creditAmount;
    }

    /**
     * Non-null text wins: "2.50" gives 2.5, and text that is not a number throws
     * NumberFormatException; otherwise the stored float is returned, 0 if it was never set.
     */
    public float getCreditAmount() {
        return creditString == null ? creditFloat : Float.valueOf(creditString);
    }
}
