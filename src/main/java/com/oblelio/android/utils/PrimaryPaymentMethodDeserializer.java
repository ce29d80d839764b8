package com.oblelio.android.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.oblelio.android.api.responses.PaymentMethodsResponse;

import java.lang.reflect.Type;

/**
 * Used for deserializing a JSON response for the user's default payment method.  Anything that isn't a
 * JSON object deserializes to null.
 */
public class PrimaryPaymentMethodDeserializer implements JsonDeserializer<PaymentMethodsResponse.PaymentMethods.Primary> {
	@Override
	public PaymentMethodsResponse.PaymentMethods.Primary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

		PaymentMethodsResponse.PaymentMethods.Primary result = null;

		if (json != null && json.isJsonObject()) {
			// A fresh Gson is used, not the context, so this deserializer is not re-entered for
			// Primary and adapters registered elsewhere are not applied.
			Gson gson = new Gson();
			result = gson.fromJson(json, PaymentMethodsResponse.PaymentMethods.Primary.class);
		}

		return result;
	}
}
