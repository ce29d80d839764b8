/*
 * Request body with token, ppt and next fields, all set by the caller, plus the inherited user
 * token.
 */
package com.oblelio.android.api.params;

public class PayPalCancelParams extends UserAuthParams {

    public String token;

    public String ppt;

    public String next;
}
