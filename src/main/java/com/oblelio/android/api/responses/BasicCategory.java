/*
 * Serializable type that declares no fields of its own.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class BasicCategory implements Serializable {

    private static final long serialVersionUID = -3597106248716391057L;
}
