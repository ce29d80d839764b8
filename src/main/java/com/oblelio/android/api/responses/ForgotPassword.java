/*
 * Password reset response with a server message, read through getMessage.
 */
package com.oblelio.android.api.responses;

public class ForgotPassword extends BaseResponse {

    private static final long serialVersionUID = -2950364011218862063L;

    private String message;

    public String getMessage() {
        return message;
    }
}
