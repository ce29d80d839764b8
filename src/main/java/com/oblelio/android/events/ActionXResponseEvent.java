/*
 * Wraps the result of an ActionX call for delivery to subscribers. It holds an event type and a
 * payload, which is either raw text (dataPlain) or a parsed AXGenericResponse (data). Constructors
 * and chainable setters can fill in any mix of these, and anything left unset stays UNKNOWN or
 * null.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.AXGenericResponse;

public class ActionXResponseEvent {

    public enum ActionXEventType {
        UNKNOWN,
        INSTALL_OR_FIRST_LAUNCH,
        START_SESSION,
        END_SESSION,
        ACTION_START,
        SIGNUP,
        USER_LOGIN,
        USER_LOGOUT,
        PRODUCT_VIEWED,
        PRODUCT_ADDED_TO_CART,
        PRODUCT_REMOVED_TO_CART,

        PURCHASE_MADE,
        CHECKOUT_COMPLETE,

        DEEP_LINK
    }

    /**
     * Constructors that take no type leave this as UNKNOWN, so subscribers should not treat
     * UNKNOWN as a failure on its own.
     */
    private ActionXEventType type = ActionXEventType.UNKNOWN;
    /**
     * Usually only one of dataPlain and data is set, depending on the constructor used, and the
     * other stays null.
     */
    private String dataPlain;
    private AXGenericResponse data;

    public ActionXResponseEvent() {
    }

    public ActionXResponseEvent(AXGenericResponse response) {
        this.data = response;
    }

    public ActionXResponseEvent(String result) {
        this.dataPlain = result;
    }

    public ActionXResponseEvent(ActionXEventType type) {
        this.type = type;
    }

    public ActionXResponseEvent(ActionXEventType type, String result) {
        this.type = type;
        this.dataPlain = result;
    }

    public ActionXResponseEvent(ActionXEventType type, AXGenericResponse response) {
        this.type = type;
        this.data = response;
    }

    /**
     * Each setter returns this so calls can be chained, for example new
     * ActionXResponseEvent(resp).setType(ActionXEventType.SIGNUP).
     */
    public ActionXResponseEvent setType(ActionXEventType type) {
        this.type = type;
        return this;
    }

    public ActionXResponseEvent setDataPlain(String result) {
        this.dataPlain = result;
        return this;
    }

    public ActionXResponseEvent setData(AXGenericResponse response) {
        this.data = response;
        return this;
    }

    public ActionXEventType getType() {
        return type;
    }

    public String getDataPlain() {
        return dataPlain;
    }

    public AXGenericResponse getData() {
        return data;
    }
}
