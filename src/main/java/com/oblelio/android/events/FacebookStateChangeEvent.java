/*
 * Bus event carrying a Facebook session and its new state; the exception passed to the constructor
 * is not kept.
 */
package com.oblelio.android.events;

import com.facebook.Session;
import com.facebook.SessionState;

public class FacebookStateChangeEvent {

    private Session session;
    private SessionState state;

    public FacebookStateChangeEvent(Session session, SessionState state, Exception exception) {
        this.session = session;
        this.state = state;
    }

    public Session getSession() {
        return session;
    }

    public SessionState getState() {
        return state;
    }
}
