/*
 * Holds only a sale's numeric id, as read from Product's "sale" key.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class SaleId implements Serializable {
    private static final long serialVersionUID = 1513266101869258094L;

    public long id;
}
