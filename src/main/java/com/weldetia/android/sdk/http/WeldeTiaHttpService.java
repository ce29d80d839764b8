/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the URL and
 * credentials from the intent's extras, opens a connection, sets the Authorization header and logs
 * the response code. IO failures are logged, and a connection that was opened is always
 * disconnected.
 */
package com.weldetia.android.sdk.http;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import com.weldetia.android.sdk.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one event: a GET of the "url" extra with Basic auth built from "basicAuthString".
 */
public class WeldeTiaHttpService extends IntentService {

    private static final String TAG = "WeldeTia.WeldeTiaHttpService";

    public WeldeTiaHttpService() {
        super("WeldeTiaHttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        URL url = (URL) intent.getSerializableExtra("url");
        String basicAuthString = intent.getStringExtra("basicAuthString");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // NO_WRAP leaves out the line break Base64 otherwise appends, which does not belong in
            // a header value.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(basicAuthString.getBytes("UTF-8"), Base64.NO_WRAP));
            // Asking for the response code is what actually sends the request, using the default
            // GET.
            Log.d(TAG, "Event sent, response code " + connection.getResponseCode());
        }
        catch (IOException e) {
            Log.e(TAG, "Error sending event.", e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
