package com.oblelio.android.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.oblelio.android.api.responses.ListOfCreditCards;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The credit card response is a JSON object whose values are the individual
 * cards, rather than a plain list, so it is not readily mappable to a list of objects.
 *
 */
public class CreditCardDeserializer implements JsonDeserializer<ListOfCreditCards> {

    /**
     * Object keys are ignored and only the values become cards, in the entry set's iteration
     * order.
     */
    @Override
    public ListOfCreditCards deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        List<ListOfCreditCards.CreditCard> creditCards = new ArrayList<ListOfCreditCards.CreditCard>();
        // Null or non-object JSON yields an empty list, never null.
        if (json != null) {

            JsonObject jsonObject = null;
            if (json.isJsonObject()) {
                jsonObject = json.getAsJsonObject();
            }

            if (jsonObject != null) {
                Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
                for (Map.Entry<String, JsonElement> entry : entries) {
                    JsonElement jsonCard = entry.getValue();
                    try {
                        // A card that throws JsonParseException is dropped, and the remaining
                        // cards are still parsed.
                        ListOfCreditCards.CreditCard card = context.deserialize(jsonCard, ListOfCreditCards.CreditCard.class);
                        creditCards.add(card);
                    } catch (JsonParseException e) {
                        // Skip cards that can't be parsed.
                    }
                }
            }
        }

        return new ListOfCreditCards(creditCards);
    }
}
