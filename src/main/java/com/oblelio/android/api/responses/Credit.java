/*
 * Response that carries a credit amount.
 */
package com.oblelio.android.api.responses;

/**
 * credit is a numeric string.
 */
public class Credit extends BaseResponse {

    private static final long serialVersionUID = 7430160628316285721L;

    public String credit;
}
