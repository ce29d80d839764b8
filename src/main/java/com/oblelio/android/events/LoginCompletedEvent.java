/*
 * Delivers the User returned by a completed login to subscribers.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.User;

public class LoginCompletedEvent {

    private User user;

    public LoginCompletedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

}
