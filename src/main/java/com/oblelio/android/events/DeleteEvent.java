/*
 * Bus event carrying an int position.
 */
package com.oblelio.android.events;

public class DeleteEvent {

    int position;

    public DeleteEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
