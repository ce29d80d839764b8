/*
 * Reports the user's answer to a confirmation dialog, along with an id and an event code.
 */
package com.oblelio.android.events;

public class ConfirmationDialogEvent {

    boolean confirmed;
    long id;
    int eventCode;

    /**
     * The id and eventCode come back unchanged, so a subscriber can tell which dialog and which
     * item the answer refers to.
     */
    public ConfirmationDialogEvent(boolean confirmed, long id, int eventCode) {
        this.confirmed = confirmed;
        this.id = id;
        this.eventCode = eventCode;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public long getId() {
        return id;
    }

    public int getEventCode() {
        return eventCode;
    }

}
