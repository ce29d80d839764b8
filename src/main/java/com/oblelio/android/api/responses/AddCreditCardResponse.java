/*
 * Response to adding a credit card; the new card comes back under credit_card next to the status
 * fields from BaseResponse.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

public class AddCreditCardResponse extends BaseResponse {

    private static final long serialVersionUID = -1415729083529610374L;

    @SerializedName("credit_card")
    public ListOfCreditCards.CreditCard creditCard;
}
