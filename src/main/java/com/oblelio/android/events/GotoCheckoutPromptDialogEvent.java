/*
 * Reports how the go-to-checkout prompt was closed, with a confirmed flag, an id and an outcome
 * code.
 */
package com.oblelio.android.events;

public class GotoCheckoutPromptDialogEvent {

    /**
     * The three possible outcomes of the prompt: cancel, go to checkout, or buy with Google.
     */
    public enum EventCode {
        RESULT_CANCEL,
        RESULT_GOTO_CHECKOUT,
        RESULT_BUY_WITH_GOOGLE
    }

    private long id;
    private EventCode eventCode;
    private boolean confirmed;

    public GotoCheckoutPromptDialogEvent(boolean confirmed, long id, EventCode eventCode) {
        this.id = id;
        this.eventCode = eventCode;
        this.confirmed = confirmed;
    }

    public long getId() {
        return id;
    }

    public EventCode getEventCode() {
        return eventCode;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
