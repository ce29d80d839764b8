/*
 * Carries a user object to subscribers; it is set once at construction and returned unchanged.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.User;

public class UserInfoReceivedEvent
{

    private User user;


    public UserInfoReceivedEvent(User user)
    {
        this.user = user;
    }


    public User getUser()
    {
        return user;
    }
}
