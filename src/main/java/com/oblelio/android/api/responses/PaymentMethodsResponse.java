/*
 * Parses saved payment methods. Cards and PayPal accounts sit in separate lists under "c" and "p",
 * next to the primary method's id and type and a has_paypal flag. getCreditCards merges both lists
 * into one, tags each entry with its source, and marks the primary entry and moves it to the
 * front; getPayPalCard returns the first PayPal entry.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = -4234859430358361440L;

    @SerializedName("payment_methods")
    public PaymentMethods paymentMethods;

    @SerializedName("has_paypal")
    public boolean hasPaypal;

    public class PaymentMethods implements Serializable {
        public Data data;

        public Primary primary;

        /**
         * Builds a fresh list but changes the shared CreditCard objects in place, setting
         * paymentMethodType and isPrimary on each. data and both of its lists must be non-null or
         * the loops throw.
         */
        public List<ListOfCreditCards.CreditCard> getCreditCards() {
            long primaryId = getPrimaryId();

            List<ListOfCreditCards.CreditCard> creditCards = new ArrayList<>();

            for(ListOfCreditCards.CreditCard creditCard : data.creditCards.getCreditCards()) {
                creditCard.paymentMethodType = "c";

                // With no primary, primaryId is -1 and the short-circuit skips parsing. Otherwise
                // Long.valueOf parses the string id and is unboxed for a numeric compare: primary
                // id 42 matches card id "42". A non-numeric id throws NumberFormatException.
                if (primaryId > 0 && Long.valueOf(creditCard.id) == primaryId) {
                    creditCard.isPrimary = true;

                    // Inserting at index 0 puts the primary first; because the PayPal loop runs
                    // later, a matching PayPal entry would land ahead of a matching card.
                    creditCards.add(0, creditCard);

                 } else {
                    creditCard.isPrimary = false;

                    creditCards.add(creditCard);
                }
            }

            // Same tagging and primary rules as the card loop, run second so PayPal entries follow
            // the cards.
            for(ListOfCreditCards.CreditCard creditCard : data.payPalCards.getCreditCards()) {
                creditCard.paymentMethodType = "p";

                if (primaryId > 0 && Long.valueOf(creditCard.id) == primaryId) {
                    creditCard.isPrimary = true;

                    creditCards.add(0, creditCard);

                 } else {
                    creditCard.isPrimary = false;

                    creditCards.add(creditCard);
                }
            }

            return creditCards;
        }

        /**
         * Returns null when the PayPal list is null or empty; data and payPalCards themselves must
         * be non-null.
         */
        public ListOfCreditCards.CreditCard getPayPalCard() {

            ListOfCreditCards.CreditCard payPalCard = null;

            List<ListOfCreditCards.CreditCard> payPalCards = data.payPalCards.getCreditCards();

            if (payPalCards != null && payPalCards.size() > 0) {
                payPalCard = payPalCards.get(0);
            }

            return payPalCard;

        }

        /**
         * -1 stands for no primary; callers test for a value above zero, so an id of 0 also counts
         * as none.
         */
        private long getPrimaryId() {
            long primaryId = -1;

            if (primary != null) {
                primaryId = primary.id;
            }

            return primaryId;
        }

        public class Data implements Serializable {

            private static final long serialVersionUID = -1969861019874724505L;

            @SerializedName("c")
            public ListOfCreditCards creditCards;

            @SerializedName("p")
            public ListOfCreditCards payPalCards;
        }

        public class Primary implements Serializable {

            private static final long serialVersionUID = 3259607403853847181L;

            public long id;

            public String type;

        }
    }
}
