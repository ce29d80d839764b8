/*
 * Carries the request code of a crouton message that the user tapped.
 */
package com.oblelio.android.events;

public class CroutonTappedEvent {
    private int requestCode;

    public CroutonTappedEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
