/*
 * Product detail payload combining the product, its color swatches, and sale details read from the
 * "sale" key.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductDetailsResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = -8961340143929623269L;

    public Product product;

    public SwatchList swatches;

    @SerializedName("sale")
    public SaleDetail saleDetail;
}
