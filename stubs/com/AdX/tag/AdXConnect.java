/*
 * Stand-in for the AdX tracking SDK (com.AdX.tag, not served): there is no AdX server here, so the
 * events it is sent are recorded in order.
 */
package com.AdX.tag;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AdXConnect {
    private static final List<String> sSentEvents = new ArrayList<String>();
    private static StringBuilder sExtendedEvent;

    private AdXConnect() { }

    public static synchronized void getAdXConnectInstance(Context context, boolean instantReporting, int logLevel) {
        // Only records "connect" in this stub. The AdX SDK reports the install to its tracking
        // server.
        sSentEvents.add("connect");
    }

    public static void getAdXConnectEventInstance(Context context, String eventName, String label, String symbol) {
        getAdXConnectEventInstance(context, eventName, label, symbol, "");
    }

    public static synchronized void getAdXConnectEventInstance(Context context, String eventName, String label,
            String symbol, String customData) {
        sSentEvents.add("event " + eventName + " label=" + label + " symbol=" + symbol + " data=" + customData);
    }

    public static synchronized void startNewExtendedEvent(Context context) {
        sExtendedEvent = new StringBuilder();
    }

    public static synchronized void setEventParameter(int slot, String value) {
        sExtendedEvent.append(" p").append(slot).append('=').append(value);
    }

    public static void setEventParameter(int slot, long value) {
        setEventParameter(slot, String.valueOf(value));
    }

    public static synchronized void addProductToList(String productId) {
        sExtendedEvent.append(" product=").append(productId);
    }

    public static synchronized void addProductToList(String productId, Double price, int quantity) {
        sExtendedEvent.append(" product=").append(productId).append('/').append(price).append('x').append(quantity);
    }

    public static synchronized void sendExtendedEvent(int type) {
        sSentEvents.add("extended " + type + sExtendedEvent);
        sExtendedEvent = null;
    }
}
