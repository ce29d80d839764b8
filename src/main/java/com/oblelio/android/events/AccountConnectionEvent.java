/*
 * Carries a User together with an int saying which kind of external account, Google or Facebook,
 * that user was connected through.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.User;

public class AccountConnectionEvent {

    public static final int TYPE_GOOGLE = 0;
    public static final int TYPE_FACEBOOK = 1;

    private final User user;
    /**
     * Meant to hold TYPE_GOOGLE (0) or TYPE_FACEBOOK (1), though the constructor accepts any int
     * without checking it.
     */
    private final int accountType;

    public AccountConnectionEvent(User user, int accountType) {
        this.user = user;
        this.accountType = accountType;
    }

    public User getUser() {
        return user;
    }

    public int getAccountType() {
        return accountType;
    }
}
