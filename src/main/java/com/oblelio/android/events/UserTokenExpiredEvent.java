/*
 * Carries no data; subscribers act on the event's type alone.
 */
package com.oblelio.android.events;

public class UserTokenExpiredEvent
{

    public UserTokenExpiredEvent()
    {
    }
}
