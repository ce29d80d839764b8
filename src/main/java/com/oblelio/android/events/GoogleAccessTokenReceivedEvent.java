/*
 * Carries either an email and access token pair or an Intent, depending on the constructor used.
 */
package com.oblelio.android.events;

import android.content.Intent;

public class GoogleAccessTokenReceivedEvent {

    private Intent intent;

    private String email;
    private String accessToken;

    public GoogleAccessTokenReceivedEvent(String email, String accessToken) {
        this.email = email;
        this.accessToken = accessToken;
    }

    /**
     * With this constructor, email and accessToken stay null; with the other, the intent stays
     * null.
     */
    public GoogleAccessTokenReceivedEvent(Intent intent) {
        this.intent = intent;
    }

    public String getEmail() {
        return email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Intent getIntent() {
        return intent;
    }
}
