/*
 * One line of an order. It holds the price and discounted price as strings, the chosen option id
 * and the quantity, with the option, its product and the product images nested inside.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderItem implements Serializable {

    private static final long serialVersionUID = -6843394852297101523L;

    public String id;

    public String price;

    @SerializedName("discounted_price")
    public String discountedPrice;

    @SerializedName("option_id")
    public int optionId;

    public String name;

    /**
     * Starts at 1 and keeps that value when the JSON has no "qty" key, since Gson builds the
     * object through its no-argument constructor.
     */
    @SerializedName("qty")
    public int quatity = 1;

    public OrderOption option;

    /**
     * Inherits id, size, color, stock flags and sku from Option and adds the product the option
     * belongs to.
     */
    public class OrderOption extends Option {

        private static final long serialVersionUID = -8549246721542468508L;

        public OrderProduct product;
    }


    /**
     * Product snapshot inside an order: prices as strings, a url, a brand and a list of images.
     */
    public class OrderProduct implements Serializable {


        private static final long serialVersionUID = 5414877562628451969L;

        public String id;

        public String name;

        public String price;

        public String retail;

        public String url;

        @SerializedName("product_image")
        public List<OrderProductImage> productImage;

        public Brand brand;


        /**
         * Image record with a file name and path plus a numeric id and a separate URL.
         */
        public class OrderProductImage implements Serializable {

            private static final long serialVersionUID = -1797652828039404436L;

            public String filename;

            public String filepath;

            @SerializedName("artemis_id")
            public long artemisId;

            @SerializedName("artemis_url")
            public String artemisUrl;
        }
    }
}
