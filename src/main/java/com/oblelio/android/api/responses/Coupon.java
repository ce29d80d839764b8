/*
 * Serializable type that declares no fields of its own.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class Coupon implements Serializable {

    private static final long serialVersionUID = 5907129416230718406L;
}
