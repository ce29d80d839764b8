/*
 * Carries two independent flags for the subscriptions control: whether it should be enabled, and
 * whether it is checked.
 */
package com.oblelio.android.events;

public class EnableSubscriptionsEvent {
    boolean enable;
    boolean checked;

    public EnableSubscriptionsEvent(boolean enable, boolean isChecked) {
        this.enable = enable;
        this.checked = isChecked;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isChecked() {
        return checked;
    }
}
