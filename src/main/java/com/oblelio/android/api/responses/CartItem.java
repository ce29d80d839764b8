/*
 * One cart line with its product, brand, color, size and sale details and its own reservation
 * state.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * cartId is the key used to remove the item from the cart; price is a plain decimal string.
 */
public class CartItem implements Serializable {

    private static final long serialVersionUID = -4790203447914213541L;

    public long id;

    @SerializedName("cart_id")
    public long cartId;

    @SerializedName("product_id")
    public long productId;

    public String sku;

    public String name;

    public String price;

    public String image;

    public String expires;

    public int qty;

    /**
     * Per-line flag, separate from the count that Cart.expired holds for the whole cart.
     */
    @SerializedName("is_expired")
    public boolean isExpired;

    @SerializedName("is_returnable")
    public boolean isReturnable;

    @SerializedName("est_delivery")
    public String estDelivery;

    public Brand brand;

    public Color color;

    public Size size;

    public SaleId sale;
}
