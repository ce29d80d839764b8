/*
 * A catalog product as parsed from JSON, with prices and weight as strings, stock flags,
 * categories and department, images, brand, the purchasable options and the sale it belongs to.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {
	private static final long serialVersionUID = -8408677263013261706L;

	public long id;

	public String name;

	public String retail;

	public String price;

	@SerializedName("sold_out")
	public boolean isSoldOut;

	@SerializedName("almost_sold_out")
	public boolean isAlmostSoldOut;

	public String weight;

	public String desc;

	public String features;

	public int position;

    @SerializedName("est_delivery")
    public String estDelivery;

    public BasicCategory[] categories;

    public BasicDepartment department;

    @SerializedName("product_url")
    public String productUrl;

    public String[] images;

    public Brand brand;

    public Option[] options;

    /**
     * The "sale" key is read into SaleId, which keeps only the id.
     */
    @SerializedName("sale")
    public SaleId saleId;
}
