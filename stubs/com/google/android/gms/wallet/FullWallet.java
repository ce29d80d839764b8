/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served): the wallet with the
 * card to charge. Built by tests that set a wallet (Wallet.setTestWallet).
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries four fields only. The Play services FullWallet also gives a merchant transaction id, a
 * shipping address and a payment method token.
 */
public final class FullWallet implements Parcelable {
    private final String googleTransactionId;
    private final String email;
    private final Address billingAddress;
    private final ProxyCard proxyCard;

    public FullWallet(String googleTransactionId, String email, Address billingAddress, ProxyCard proxyCard) {
        this.googleTransactionId = googleTransactionId;
        this.email = email;
        this.billingAddress = billingAddress;
        this.proxyCard = proxyCard;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    public String getEmail() {
        return email;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public ProxyCard getProxyCard() {
        return proxyCard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(googleTransactionId);
        out.writeString(email);
        out.writeTypedObject(billingAddress, flags);
        out.writeTypedObject(proxyCard, flags);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            return new FullWallet(in.readString(), in.readString(), in.readTypedObject(Address.CREATOR),
                    in.readTypedObject(ProxyCard.CREATOR));
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}
