/*
 * Replaces Request.executeAsync through Robolectric. Instead of starting a task, it runs the
 * request at once through Request.executeConnectionAndWait on an HttpURLConnection that always
 * answers 200 with graphUser as its body. So the SDK's own parsing and callbacks run on the
 * caller's thread before executeAsync returns. graphUser must be set before any request runs,
 * since getBytes is called on it.
 */
package com.oblelio.android.standins;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Stand-in for the Facebook Graph server: a request the app sends asynchronously is answered by
 * the SDK's own response parsing and callbacks, from {@link #graphUser} as the body of "me".
 */
@Implements(Request.class)
public class ShadowFacebookRequest {

    /** The Facebook profile the Graph API answers "me" with (JSON). */
    public static String graphUser;

    /**
     * The Request whose executeAsync call is being replaced.
     */
    @RealObject
    private Request request;

    @Implementation
    public RequestAsyncTask executeAsync() {
        // Every request gets the same body, whatever path it asked for.
        Request.executeConnectionAndWait(new GraphConnection(graphUser), Collections.singletonList(request));
        // Callers get null where they would get a task.
        return null;
    }

    private static final class GraphConnection extends HttpURLConnection {
        private final String body;

        GraphConnection(String body) {
            // Made with no URL; connect and disconnect below do nothing.
            super(null);
            this.body = body;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public InputStream getInputStream() {
            // Gives a fresh stream on each call, so the body can be read more than once.
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
