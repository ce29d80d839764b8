/*
 * Builds tracking events and sends them as one JSON string to a remote endpoint through a Retrofit
 * RestAdapter. A caller creates a TrackRequest.Builder with an Event, sets the optional fields,
 * calls build() once and then execute(). The Payload made in the Builder constructor already holds
 * the token, the client string, the device string and a distinct id kept in SharedPreferences.
 * execute() creates a new client, turns the payload into JSON with buildData(), makes the call on
 * the calling thread and maps the reply to a Result, with network errors giving an unsuccessful
 * Result instead of an exception.
 */
package com.oblelio.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.oblelio.android.JTApp;
import com.oblelio.android.api.TriggerMailApi;
import com.oblelio.android.model.User;

import java.util.UUID;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

public class TriggerMailClient {

    private static final String KEY_SHARED_PREFERENCES_DISTINCT_ID = "distinct_id";
    /**
     * The SharedPreferences file is named after this class's simple name, so renaming the class
     * starts a new file and a new distinct id.
     */
    private static final String KEY_SHARED_PREFERENCES = TriggerMailClient.class.getSimpleName();
    private final TriggerMailApi api;

    /**
     * Private, so instances come only from TrackRequest.execute, which builds a new adapter for
     * each request.
     */
    private TriggerMailClient() {
        api = buildApi();
    }

    private TriggerMailApi buildApi() {
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder().setEndpoint("https://triggeredmail.appspot.com");
        if (BuildHelper.isDevelopment(JTApp.getInstance())) {
        }
        restAdapterBuilder.setLogLevel(RestAdapter.LogLevel.NONE);
        restAdapterBuilder.setClient(new OkClient(JTApp.getInstance().createOkHttpClient()));
        RestAdapter restAdapter = restAdapterBuilder.build();

        return restAdapter.create(TriggerMailApi.class);
    }

    public static class TrackRequest {
        public enum Event {
            ViewedProduct("viewed_product"),
            AddToCart("add_to_cart"),
            RemoveFromCart("remove_from_cart"),
            Identify("identify"),
            Purchase("purchase")
            ;
            /**
             * The wire name written to the "event" field of the JSON, e.g. AddToCart sends
             * "add_to_cart".
             */
            public final String value;
            Event(String value) {
                this.value = value;
            }
        }

        private static class Payload {
            final Event event;

            final String token;
            final String client;
            final String device;
            final String distinctId;

            long[] productIds = null;
            /**
             * The optional fields start as null or Double.MIN_VALUE, and buildData leaves them out
             * while they keep those values; a total of 0.0 differs from the marker, so it is sent.
             */
            double total = Double.MIN_VALUE;
            String email = null;
            String firstName = null;
            String lastName = null;

            Payload(Event event) {
                this.event = event;
                this.token = buildToken();
                this.client = buildClient();
                this.device = buildDevice();
                this.distinctId = buildDistinctId();
            }

            private String buildToken() {
                return "jack_threads";
            }

            private String buildClient() {
                return "ObleLio Android v" + JTApp.getInstance().getAppVersion();
            }

            private String buildDevice() {
                return Build.MANUFACTURER + " " + Build.MODEL;
            }

            /**
             * Reuses the stored id when the key exists and otherwise creates a random UUID and
             * stores it, so every payload on one install carries the same id until the app data is
             * cleared.
             */
            private String buildDistinctId() {
                String distinctId;
                SharedPreferences sp = JTApp.getInstance().getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                if (sp.contains(KEY_SHARED_PREFERENCES_DISTINCT_ID)) {
                    distinctId = sp.getString(KEY_SHARED_PREFERENCES_DISTINCT_ID, "NONE");
                } else {
                    distinctId = UUID.randomUUID().toString();
                    // commit() writes synchronously, so the id is saved before the payload is
                    // used.
                    sp.edit().putString(KEY_SHARED_PREFERENCES_DISTINCT_ID, distinctId).commit();
                }
                return distinctId;
            }
        }

        public static class Builder {
            private Payload payload;

            public Builder(Event event) {
                this.payload = new Payload(event);
            }

            public Builder productIds(long[] productIds) {
                this.payload.productIds = productIds;
                return this;
            }

            public Builder total(double total) {
                this.payload.total = total;
                return this;
            }

            public Builder email(String email) {
                this.payload.email = email;
                return this;
            }

            public Builder firstName(String firstName) {
                this.payload.firstName = firstName;
                return this;
            }

            public Builder lastName(String lastName) {
                this.payload.lastName = lastName;
                return this;
            }

            /**
             * Hands the payload to the request and clears it, so a second build() throws and any
             * setter called after build() fails on the null payload.
             */
            public TrackRequest build() {
                if (this.payload == null) {
                    throw new IllegalStateException("Programmer error: may not call build() twice");
                }
                TrackRequest request = new TrackRequest(payload);
                this.payload = null;
                return request;
            }
        }

        public static class Result {
            private static final String RESPONSE_SUCCESS = "1";
            public final boolean success;

            private Result(String response) {
                // Only the exact reply "1" counts as success; any other text, including null,
                // yields success false.
                this.success = RESPONSE_SUCCESS.equals(response);
            }
        }

        private final Payload payload;
        private TrackRequest(Payload payload) {
            this.payload = payload;
        }

        public Result execute() {
            TriggerMailClient tmc = new TriggerMailClient();
            JsonObject data = buildData();
            String dataArg = new Gson().toJson(data);
            Result result;
            try {
                // The API method returns a String, so the call blocks the current thread until the
                // reply arrives.
                String triggerMailResponse = tmc.api.track(dataArg);
                result = new Result(triggerMailResponse);
            } catch (RetrofitError re) {
                re.printStackTrace();
                // Any RetrofitError is printed and turned into a failed Result, so execute() never
                // throws it to the caller.
                result = new Result("fail");
            }
            return result;
        }

        /**
         * Produces, for example,
         * {"event":"viewed_product","properties":{"token":...,"client":...,"device":...,"distinct_id":...,"products":[{"id":"42"}]}},
         * with the optional keys added only when they are set.
         */
        private JsonObject buildData() {
            JsonObject data = new JsonObject();
            data.addProperty("event", payload.event.value);
            JsonObject properties = new JsonObject();
            properties.addProperty("token", payload.token);
            properties.addProperty("client", payload.client);
            properties.addProperty("device", payload.device);
            properties.addProperty("distinct_id", payload.distinctId);

            if (payload.productIds != null) {
                JsonArray products = new JsonArray();
                for (long productId : payload.productIds) {
                    JsonObject product = new JsonObject();
                    // Product ids are sent as strings; an empty array still adds an empty
                    // "products" list.
                    product.addProperty("id", String.valueOf(productId));
                    products.add(product);
                }
                properties.add("products", products);
            }
            // Double.MIN_VALUE marks a total that was never set
            if (payload.total != Double.MIN_VALUE) {
                properties.addProperty("total", payload.total);
            }

            // An explicit email wins; without one, the logged-in user's email is used, and with
            // neither the key is omitted.
            if (!StringHelper.isNullOrEmpty(payload.email)) {
                properties.addProperty("email", payload.email);
            } else if (User.getInstance().isLoggedIn()) {
                properties.addProperty("email", User.getInstance().getEmail());
            }

            if (!StringHelper.isNullOrEmpty(payload.firstName)) {
                properties.addProperty("first_name", payload.firstName);
            }
            if (!StringHelper.isNullOrEmpty(payload.lastName)) {
                properties.addProperty("last_name", payload.lastName);
            }

            data.add("properties", properties);
            return data;
        }
    }
}
