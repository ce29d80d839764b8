/*
 * Carries the list position of the entry to be made primary.
 */
package com.oblelio.android.events;

public class MakePrimaryEvent {

    int position;

    public MakePrimaryEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
