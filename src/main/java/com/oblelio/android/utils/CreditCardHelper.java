package com.oblelio.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.oblelio.android.R;
import com.oblelio.android.api.responses.ListOfCreditCards;

/**
 * General utility methods related to credit cards
 * 
 * 
 */
public class CreditCardHelper {

    /**
     * Compared against a card's paymentMethodType and the paymentMethodCode arguments below.
     */
    public static final String CODE_CREDIT = "c";
    public static final String CODE_GOOGLE = "g";
    public static final String CODE_PAYPAL = "p";

    // Credit cards can be specified in different ways based on where in the app you're
    // looking - some credit card types are: MC, MASTERCARD, AMEX or AMERICAN EXPRESS, VISA, DISCOVER..
    public static final String TYPE_MC = "MC";
    public static final String TYPE_MASTERCARD = "MASTERCARD";
    public static final String TYPE_AMEX = "AMEX";
    public static final String TYPE_AMERICAN_EXPRESS = "AMERICAN EXPRESS";
    public static final String TYPE_VISA = "VISA";
    public static final String TYPE_DISCOVER = "DISCOVER";

    public static final String PAYMENT_METHOD_RESULT = "payment_method_result";

    /**
     * For a non-null card, paymentMethodType must not be null, since equals is called on it.
     * PayPal always gets a fixed label.
     */
    public static String getCardHeader(ListOfCreditCards.CreditCard creditCard) {
        if (creditCard == null) {
            return "";
        } else {
            if (creditCard.paymentMethodType.equals(CODE_PAYPAL)) {
                return "PayPal";
            }
            return creditCard.getTextLabel();
        }
    }

    /**
     * PayPal shows the email. Other cards show month/year exactly as stored, e.g. "3" and "21"
     * give "3/21". If either part is null or empty, the result is "".
     */
    public static String getSubHeader(ListOfCreditCards.CreditCard creditCard) {
        if (creditCard == null) {
            return "";

        } else {
            if (creditCard.paymentMethodType.equals(CODE_PAYPAL)) {
                return creditCard.email;
            }
            if (!StringHelper.isNullOrEmpty(creditCard.expMonth) && !StringHelper.isNullOrEmpty(creditCard.expYear)) {
                return creditCard.expMonth + "/" + creditCard.expYear;
            }
        }

        return "";
    }

    /**
     * Neither argument may be null. The payment method code is checked before the card type, so
     * Google and PayPal icons win whatever the type is.
     */
    public static int getCreditCardImage(String paymentMethodCode, String cardType) {
        // Upper-casing makes the type match case-insensitively, e.g. "mc" and "Mastercard" both
        // get the Mastercard icon. An unknown type falls through to the generic icon.
        String cardTypeCompareString = cardType.toUpperCase();
        int resId;

        // Google
        if (paymentMethodCode.equals(CODE_GOOGLE)) {
            resId = R.drawable.credit_card_icon_google;
        }
        // PayPal
        else if (paymentMethodCode.equals(CODE_PAYPAL)) {
            resId = R.drawable.credit_card_icon_paypal;
        }
        // Visa
        else if (cardTypeCompareString.equals(TYPE_VISA)) {
            resId = R.drawable.credit_card_icon_visa;
        }
        // Mastercard
        else if (cardTypeCompareString.equals(TYPE_MASTERCARD) || cardTypeCompareString.equals(TYPE_MC)) {
            resId = R.drawable.credit_card_icon_mastercard;
        }
        // Amex
        else if (cardTypeCompareString.equals(TYPE_AMEX) || cardTypeCompareString.equals(TYPE_AMERICAN_EXPRESS)) {
            resId = R.drawable.credit_card_icon_amex;
        }
        // Discover
        else if (cardTypeCompareString.equals(TYPE_DISCOVER)) {
            resId = R.drawable.credit_card_icon_discover;
        }
        // Default
        else {
            resId = R.drawable.credit_card_icon;
        }

        return resId;
    }

    /**
     * Simple utility function to determine if the parameter string is representing the Google wallet code
     */
    public static boolean isGoogleWalletCode(String paymentMethodCode) {
        // Null-safe, unlike the equals calls in the methods above.
        return paymentMethodCode != null && paymentMethodCode.equals(CODE_GOOGLE);
    }

    /**
     * Simple utility function to determine if the parameter string is representing the PayPal code
     */
    public static boolean isPayPalCode(String paymentMethodCode) {
        return paymentMethodCode != null && paymentMethodCode.equals(CODE_PAYPAL);
    }

    /**
     * Show or hide the "other payment methods" layout
     * @param activity Activity to find fields
     * @param hideOtherPayment True if we should *hide* payment methods, false if we should leave them showing
     * @return True if the view is showing, false otherwise
     */
    public static boolean showHideOtherPaymentMethods(Activity activity, boolean hideOtherPayment) {
        // Also false when the activity is null or has no relativeLayoutOtherPayment view.
        boolean otherPaymentViewIsShowing = false;
        if (activity != null) {
            RelativeLayout relativeLayoutOtherPayment = (RelativeLayout)activity.findViewById(R.id.relativeLayoutOtherPayment);
            if (null != relativeLayoutOtherPayment) {
                if (hideOtherPayment) {
                    relativeLayoutOtherPayment.setVisibility(View.GONE);
                } else {
                    relativeLayoutOtherPayment.setVisibility(View.VISIBLE);
                    otherPaymentViewIsShowing = true;
                }
            }
        }
        return otherPaymentViewIsShowing;
    }

}
