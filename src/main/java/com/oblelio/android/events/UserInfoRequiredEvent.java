/*
 * Asks for user info for an access token, with an optional request code stored alongside it.
 */
package com.oblelio.android.events;

public class UserInfoRequiredEvent
{

    private String userAccessToken;

    private int    requestCode;


    public UserInfoRequiredEvent(String accessToken)
    {
        // Without an explicit code, -1 is stored as the default.
        this(accessToken, -1);
    }


    public UserInfoRequiredEvent(String accessToken, int requestCode)
    {
        this.userAccessToken = accessToken;
        this.requestCode = requestCode;
    }


    public String getUserAccessToken()
    {
        return userAccessToken;
    }


    public int getRequestCode()
    {
        return requestCode;
    }
}
