/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served): one line of a
 * wallet cart.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class LineItem implements Parcelable {
    private String currencyCode;
    private String description;
    private String quantity;
    private String unitPrice;
    private String totalPrice;
    private int role;

    private LineItem() { }

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    /**
     * Only the total price can be read back in this stub; the library's LineItem also has getters
     * for currency code, description, quantity, unit price and role.
     */
    public String getTotalPrice() {
        return totalPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {currencyCode, description, quantity, unitPrice, totalPrice});
        out.writeInt(role);
    }

    public static final Creator<LineItem> CREATOR = new Creator<LineItem>() {
        @Override
        public LineItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            return newBuilder().setCurrencyCode(f[0]).setDescription(f[1]).setQuantity(f[2]).setUnitPrice(f[3])
                    .setTotalPrice(f[4]).setRole(in.readInt()).build();
        }

        @Override
        public LineItem[] newArray(int size) {
            return new LineItem[size];
        }
    };

    /**
     * The library's LineItem.Role also defines REGULAR as 0, which this stub lacks; a role never
     * set stays 0 here.
     */
    public interface Role {
        int TAX = 1;
        int SHIPPING = 2;
    }

    public final class Builder {
        private Builder() { }

        public Builder setCurrencyCode(String currencyCode) {
            LineItem.this.currencyCode = currencyCode;
            return this;
        }

        public Builder setDescription(String description) {
            LineItem.this.description = description;
            return this;
        }

        public Builder setQuantity(String quantity) {
            LineItem.this.quantity = quantity;
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            LineItem.this.unitPrice = unitPrice;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            LineItem.this.totalPrice = totalPrice;
            return this;
        }

        public Builder setRole(int role) {
            LineItem.this.role = role;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
