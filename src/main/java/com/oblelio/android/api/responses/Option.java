/*
 * One purchasable variant of a product, pairing a size and color with its SKU and three stock
 * flags parsed from sold_out, in_stock_sellable and sellable. OrderItem.OrderOption extends it to
 * add the product.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Option implements Serializable {
    private static final long serialVersionUID = -2997470922460086437L;

    public long id;

    public Size size;

    public Color color;

    @SerializedName("sold_out")
    public boolean isSoldOut;

    @SerializedName("in_stock_sellable")
    public boolean isInStockSellable;

    @SerializedName("sellable")
    public boolean isSellable;

    public String sku;
}
