/*
 * Collects URL query parameters in a HashMap whose put caps each value at 255 characters, then
 * joins the entries into key=value pairs separated by '&'. Custom parameters get an
 * underscore-prefixed key and go through the same put.
 */
package com.weldetia.android.sdk.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A subclass of HashMap. This class ensures all inputs are formatted properly
 * for url query
 */
public class QueryParamMap extends HashMap<String, String> {
    @Override
    public String put(String key, String value) {
        return super.put(key, escapeAndTruncate(value));
    }

    private String escapeAndTruncate(String value) {
        // A 300-character value keeps only its first 255 characters, and a null value throws at
        // length().
        if (value.length() >= 255) {
            value = value.substring(0, 255);
        }
        value.replaceAll("\"", "\\\"");
        return value;
    }

    public String buildQueryString() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Pair order follows HashMap iteration, not insertion order, and only values are escaped.
        for (Map.Entry<String, String> entry : entrySet()) {
            sb.append(
                    String.format("%s=%s&",
                            entry.getKey(),
                            DeviceUtilities.escapeUrlString(entry.getValue()))
            );
        }
        // Drop the trailing '&'
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public void addCustomParams(Map<String, String> customParams) {
        for (Map.Entry<String, String> entry : customParams.entrySet()) {
            // Formatting with "%s" turns a null value into the text "null".
            put(
                    String.format("_%s", entry.getKey()),
                    String.format("%s", entry.getValue())
            );
        }
    }
}
