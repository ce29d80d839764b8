/*
 * Says which data set is loading, by request code, and whether it comes from cache or network.
 */
package com.oblelio.android.events;

public class LoadingEvent {

    public enum DataType {
        CACHED,
        NETWORK
    }

    /**
     * These values match DoneEvent's codes 100 to 102, so a code only has meaning together with
     * the event class that carries it.
     */
    public final static int CODE_BILLING_INFO = 100;
    public final static int CODE_SHIPPING_INFO = 101;
    public final static int CODE_ORDER_HISTORY = 102;

    private final DataType type;
    private final int requestCode;

    public LoadingEvent(DataType type, int requestCode) {
        this.type = type;
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isRequestCode(int requestCode) {
        return this.requestCode == requestCode;
    }

    public DataType getDataType() {
        return type;
    }

    public boolean isDataType(DataType type) {
        return this.type == type;
    }

}
