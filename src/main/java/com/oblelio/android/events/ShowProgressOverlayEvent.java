/*
 * Bus event whose message is resolved from a string resource at construction, through the app
 * instance, so the text is fixed once the event is built.
 */
package com.oblelio.android.events;

import com.oblelio.android.JTApp;

public class ShowProgressOverlayEvent {

    String message;

    public ShowProgressOverlayEvent(int messageResId) {
        this.message = JTApp.getInstance().getString(messageResId);
    }

    public String getMessage() {
        return message;
    }
}
