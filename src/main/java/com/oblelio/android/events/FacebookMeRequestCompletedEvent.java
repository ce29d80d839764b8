/*
 * Packages the Facebook SDK Session, GraphUser and Response from a completed "me" request so that
 * a subscriber receives all three together. Unlike most events here its fields have setters.
 */
package com.oblelio.android.events;

import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class FacebookMeRequestCompletedEvent {

    private Session session;
    private GraphUser graphUser;
    private Response response;
    
    public FacebookMeRequestCompletedEvent(Session session, GraphUser graphUser, Response response) {
        this.session = session;
        this.graphUser = graphUser;
        this.response = response;
    }
    
    public Session getSession() {
        return session;
    }

    /**
     * Otto gives the same instance to every subscriber, so a change made through these setters is
     * seen by any subscriber that runs later.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    public GraphUser getGraphUser() {
        return graphUser;
    }

    public void setGraphUser(GraphUser graphUser) {
        this.graphUser = graphUser;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

}
