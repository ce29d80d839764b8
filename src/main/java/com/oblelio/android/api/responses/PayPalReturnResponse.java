/*
 * Adds no fields to BaseResponse; only its type marks this result.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class PayPalReturnResponse extends BaseResponse implements Serializable {

    private static final long serialVersionUID = -5643448792009807280L;
}
