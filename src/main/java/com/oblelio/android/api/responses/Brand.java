/*
 * A product brand as the API returns it: a numeric id and a name.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class Brand implements Serializable {

    private static final long serialVersionUID = 3046128367093740256L;

    public long id;

    public String name;
}
