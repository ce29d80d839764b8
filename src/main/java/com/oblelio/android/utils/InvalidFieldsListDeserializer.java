/*
 * Gson deserializer that turns a JSON object into an InvalidFields list of key and value pairs.
 * There is one Field per member, in the object's own order, and a null element gives an empty
 * list. An element that isn't an object makes getAsJsonObject throw.
 */
package com.oblelio.android.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.oblelio.android.api.responses.Field;
import com.oblelio.android.api.responses.InvalidFields;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class InvalidFieldsListDeserializer implements JsonDeserializer<InvalidFields> {
    @Override
    public InvalidFields deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ArrayList<Field> list = new ArrayList<Field>();
        if (json != null) {
            JsonObject jsonObject = json.getAsJsonObject();

            if (jsonObject != null) {
                Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
                if (entrySet != null) {
                    for (Map.Entry<String, JsonElement> entry : entrySet) {
                        String key = entry.getKey();
                        JsonElement value = entry.getValue();
                        try {
                            Field field = new Field();
                            if (field != null) {
                                if (key != null) field.key = key;
                                // The value is kept as its JSON text, not unwrapped. For
                                // {"email":"bad"} the key is email and the value is "bad" with its
                                // quotes, while nested objects keep their full JSON.
                                if (value != null) field.value = value.toString();
                            }
                            list.add(field);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return new InvalidFields(list);
    }
}
