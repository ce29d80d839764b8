/*
 * Runs the task on AsyncTask's shared thread pool, so it can run alongside other tasks instead of
 * waiting in execute's serial queue.
 */
package com.oblelio.android.utils;

import android.os.AsyncTask;

public abstract class ThreadPoolAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnThreadPoolExecutor(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
