/*
 * Social account link state; the defaults are not connected, post "0", and no id or email until
 * set.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class SocialUserInfo implements Serializable {

    private static final long serialVersionUID = 3599763580270739324L;

    public boolean connected = false;

    public String post = "0";

    public String id = null;

    public String email = null;
}
