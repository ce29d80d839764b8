/*
 * Carries the list position at which "copy from billing" was tapped.
 */
package com.oblelio.android.events;

public class CopyFromBillingClickedEvent {
    int position;

    public CopyFromBillingClickedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
