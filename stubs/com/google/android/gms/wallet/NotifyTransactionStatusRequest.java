/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served): the status of a
 * wallet transaction, to report back to the wallet.
 */
package com.google.android.gms.wallet;

public final class NotifyTransactionStatusRequest {
    private String googleTransactionId;
    private int status;

    private NotifyTransactionStatusRequest() { }

    public static Builder newBuilder() {
        return new NotifyTransactionStatusRequest().new Builder();
    }

    public final class Builder {
        private Builder() { }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            NotifyTransactionStatusRequest.this.googleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setStatus(int status) {
            NotifyTransactionStatusRequest.this.status = status;
            return this;
        }

        public NotifyTransactionStatusRequest build() {
            return NotifyTransactionStatusRequest.this;
        }
    }
}
