/*
 * Wraps a list of stored payment cards. Each CreditCard is a checkout option whose title is a
 * display label, built from the server's text label or from the card type and last four digits.
 * CreditCardType supplies the type name used in that label.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.activities.CheckoutActivity;
import com.oblelio.android.utils.StringHelper;

import java.io.Serializable;
import java.util.List;

public class ListOfCreditCards implements Serializable {

    private static final long serialVersionUID = 1942643266203765025L;

    private final List<CreditCard> creditCards;

    public ListOfCreditCards(List<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

    public List<CreditCard> getCreditCards() {
        return creditCards;
    }


    public class CreditCard extends BaseAddress implements CheckoutActivity.CheckoutOption  {
        private static final long serialVersionUID = -5652902792249228893L;

        @SerializedName("full_name")
        public String fullName;

        @SerializedName("last_four")
        public String lastFour;

        @SerializedName("exp_month")
        public String expMonth;

        @SerializedName("exp_year")
        public String expYear;

        @SerializedName("cardtype_code")
        public String cardTypeCode;

        @SerializedName("cardtype_name")
        public String cardTypeName;

        @SerializedName("text_label")
        public String textLabel;

        /**
         * Read from a "type" key; getTextLabel uses only its name.
         */
        public CreditCardType type;

        /**
         * PaymentMethods.getCreditCards overwrites this with "c" for card entries or "p" for
         * PayPal entries.
         */
        public String paymentMethodType;

        public String bin;

        public String email;

        @Override
        public String getTitle() {
            // The title is the computed label, so it is an empty string when neither textLabel nor
            // lastFour is set.
            return getTextLabel();
        }

        @Override
        public String getId() {
            // id is inherited from BaseAddress.
            return id;
        }

        /**
         * Takes the first usable source in order. A non-empty textLabel wins. Otherwise the type
         * name, a space, twelve asterisks and the last four are joined: name "Card" with lastFour
         * "1234" gives "Card ************1234". Otherwise only the masked digits are used, and
         * failing all three the result is "".
         */
        public String getTextLabel() {
            String returnTextLabel = "";
            if (!StringHelper.isNullOrEmpty(textLabel)) {
                returnTextLabel = textLabel;
            } else if (type != null && !StringHelper.isNullOrEmpty(type.name) && !StringHelper.isNullOrEmpty(lastFour)) {
                returnTextLabel = type.name + " ************" + lastFour;
            } else if (!StringHelper.isNullOrEmpty(lastFour)) {
                    // Reached when type or its name is missing but lastFour is present.
                    returnTextLabel = "************" + lastFour;
            }
            return returnTextLabel;
        }
    }

    /**
     * Card type record; getTextLabel reads only its name.
     */
    public class CreditCardType implements Serializable {

        private static final long serialVersionUID = 5131010704089754821L;

        public int id;

        public String name;
    }
}
