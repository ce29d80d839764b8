/*
 * Carries an int code saying which flow finished: forgot password (100), login (101) or redeem
 * (102).
 */
package com.oblelio.android.events;

public class DoneEvent {

    public static final int FORGOTPASSWORD_CODE = 100;
    public static final int LOGIN_CODE = 101;
    public static final int REDEEM_CODE = 102;

    private final int requestCode;

    public DoneEvent(final int responseCode) {
        this.requestCode = responseCode;
    }

    public int getResponseCode() {
        return requestCode;
    }

    /**
     * Compares the stored code with the argument, so isResponseCode(DoneEvent.LOGIN_CODE) is true
     * only for 101.
     */
    public boolean isResponseCode(int responseCode) {
        return requestCode == responseCode;
    }
}
