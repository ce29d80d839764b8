/*
 * Response carrying the list of Sale entries read from the "sales" key.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;
import java.util.List;

public class SalesResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = -3863670395302845596L;

    public List<Sale> sales;
}
