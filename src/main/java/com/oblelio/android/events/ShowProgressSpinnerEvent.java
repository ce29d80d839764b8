/*
 * Bus event carrying a flag that says whether to show the spinner.
 */
package com.oblelio.android.events;

public class ShowProgressSpinnerEvent {

    boolean show;

    public ShowProgressSpinnerEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
