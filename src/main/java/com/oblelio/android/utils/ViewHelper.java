package com.oblelio.android.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper {
    private ViewHelper() {
    }

    private static final AtomicInteger NEXT_GENERATED_ID = new AtomicInteger(1);

    /**
     * Returns ids from 1 to 0x00FFFFFF, then wraps back to 1. The compare-and-set loop retries
     * when another thread changed the counter first, so two callers never get the same value from
     * one counter state.
     */
    public static int generateViewId() {
        while (true) {
            final int result = NEXT_GENERATED_ID.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (NEXT_GENERATED_ID.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
