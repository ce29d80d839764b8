/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served): the cart a wallet
 * request carries.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * This stub has no getters and no addLineItem. The Play services Cart offers getCurrencyCode,
 * getTotalPrice, getLineItems and Builder.addLineItem.
 */
public final class Cart implements Parcelable {
    private String currencyCode;
    private String totalPrice;
    private List<LineItem> lineItems;

    private Cart() { }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(currencyCode);
        out.writeString(totalPrice);
        out.writeTypedList(lineItems);
    }

    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel in) {
            return newBuilder().setCurrencyCode(in.readString()).setTotalPrice(in.readString())
                    .setLineItems(in.createTypedArrayList(LineItem.CREATOR)).build();
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    public final class Builder {
        private Builder() { }

        public Builder setCurrencyCode(String currencyCode) {
            Cart.this.currencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            Cart.this.totalPrice = totalPrice;
            return this;
        }

        public Builder setLineItems(List<LineItem> lineItems) {
            Cart.this.lineItems = lineItems;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
