/*
 * A key and value pair describing one invalid field.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

/**
 * One invalid field: its key and the JSON text of its value.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = -1270498843417370529L;

    public String key;

    public String value;
}
