/*
 * Product listing that adds, on top of BaseProductsResponse, sale details read from the "sale"
 * key.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductsResponse extends BaseProductsResponse implements Serializable {

    private static final long serialVersionUID = -8743340423486364190L;

    @SerializedName("sale")
    public SaleDetail saleDetail;
}
