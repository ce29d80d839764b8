/*
 * Adds no fields to BaseResponse; only its type marks this result.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class PayPalCancelResponse extends BaseResponse implements Serializable {

    private static final long serialVersionUID = 2993559445125333856L;
}
