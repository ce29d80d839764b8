/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served): the buyer's chosen
 * wallet before payment. Built by tests that set a wallet (Wallet.setTestWallet); a payment
 * description reads like "VISA-1234".
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {
    private final String googleTransactionId;
    private final String merchantTransactionId;
    private final String email;
    private final String[] paymentDescriptions;
    private final Address shippingAddress;

    /**
     * The library's MaskedWallet has no public constructor, and it also offers billing-address
     * getters; this stub lets the five fields be set directly.
     */
    public MaskedWallet(String googleTransactionId, String merchantTransactionId, String email,
            String[] paymentDescriptions, Address shippingAddress) {
        this.googleTransactionId = googleTransactionId;
        this.merchantTransactionId = merchantTransactionId;
        this.email = email;
        this.paymentDescriptions = paymentDescriptions;
        this.shippingAddress = shippingAddress;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }

    public String getEmail() {
        return email;
    }

    public String[] getPaymentDescriptions() {
        return paymentDescriptions;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(googleTransactionId);
        out.writeString(merchantTransactionId);
        out.writeString(email);
        out.writeStringArray(paymentDescriptions);
        out.writeTypedObject(shippingAddress, flags);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) {
            return new MaskedWallet(in.readString(), in.readString(), in.readString(), in.createStringArray(),
                    in.readTypedObject(Address.CREATOR));
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
