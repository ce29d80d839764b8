/*
 * Bus event carrying an email address.
 */
package com.oblelio.android.events;

public class ForgotPasswordEvent {

    String email;

    public ForgotPasswordEvent(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
