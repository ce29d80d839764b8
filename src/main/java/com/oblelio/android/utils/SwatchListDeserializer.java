/*
 * Turns a JSON object keyed by swatch id into a SwatchList for Gson. Each value is deserialized as
 * a Swatch through the context and gets its id from the key, so {"12": {...}, "34": {...}} gives
 * two swatches with ids 12 and 34. The same list is also posted on the event bus as a
 * SwatchesReceivedEvent before it is wrapped and returned.
 */
package com.oblelio.android.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.oblelio.android.api.responses.Swatch;
import com.oblelio.android.api.responses.SwatchList;
import com.oblelio.android.events.SwatchesReceivedEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class SwatchListDeserializer implements JsonDeserializer<SwatchList> {
    @Override
    public SwatchList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        ArrayList<Swatch> swatches = new ArrayList<>();
        if (json != null) {
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject != null) {
                Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();
                if (entries != null) {
                    for (Map.Entry<String, JsonElement> entry : entries) {
                        String swatchId = entry.getKey();
                        JsonElement jsonSwatch = entry.getValue();
                        try {
                            // A value that fails to parse is dropped on its own, and the remaining
                            // entries are still read.
                            Swatch swatch = context.deserialize(jsonSwatch, Swatch.class);
                            if (swatch != null && swatchId != null) {
                                swatch.id = Long.parseLong(swatchId);
                            }
                            // A null result from the context is still added, so the list can hold
                            // null elements.
                            swatches.add(swatch);
                        } catch (JsonParseException e) {
                            // eat it
                        }
                    }

                    // The event is posted only when an entry set was read; null JSON skips it and
                    // yields an empty SwatchList.
                    BusProvider.getInstance().post(new SwatchesReceivedEvent(swatches));
                }
            }
        }

        return new SwatchList(swatches);
    }
}
