/*
 * A color as the API returns it: an id, a code and a name.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class Color implements Serializable {

    private static final long serialVersionUID = -4471309853046185226L;

    public long id;

    public String code;

    public String name;
}
