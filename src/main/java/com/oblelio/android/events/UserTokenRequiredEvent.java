/*
 * Carries the parameters for getting a user token plus a flag that marks a signup; both are fixed
 * at construction and read through getters.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.params.UserTokenParams;

public class UserTokenRequiredEvent
{

    private UserTokenParams params;

    private boolean isSignup;


    public UserTokenRequiredEvent(UserTokenParams params, boolean isSignup)
    {
        this.params = params;
        this.isSignup = isSignup;
    }


    public UserTokenParams getUserTokenParams()
    {
        return params;
    }


    public boolean isSignup()
    {
        return isSignup;
    }
}
