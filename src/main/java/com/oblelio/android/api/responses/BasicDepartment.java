/*
 * Serializable type that declares no fields of its own.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class BasicDepartment implements Serializable {

    private static final long serialVersionUID = 7713596006429137824L;
}
