/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served): what a full wallet
 * is asked for with.
 */
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String googleTransactionId;
    private Cart cart;

    private FullWalletRequest() { }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        private Builder() { }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            FullWalletRequest.this.googleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setCart(Cart cart) {
            FullWalletRequest.this.cart = cart;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
