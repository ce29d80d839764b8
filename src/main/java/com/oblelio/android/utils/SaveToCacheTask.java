package com.oblelio.android.utils;

import java.io.Serializable;

/**
 * Writes each given object to the local cache on a background thread, skipping nulls and stopping
 * at the first check that finds the task cancelled.
 */
public class SaveToCacheTask extends ThreadPoolAsyncTask<Serializable, Void, Void> {

    @Override
    protected Void doInBackground(Serializable... objects) {
        for (Serializable object : objects) {
            if (isCancelled()) {
                break;
            } else if (object != null) {
                LocalCache.serializeSingleton(object);
            }
        }
        return null;
    }

}
