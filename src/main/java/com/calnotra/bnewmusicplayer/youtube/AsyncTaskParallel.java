package com.calnotra.bnewmusicplayer.youtube;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so several tasks can run at the same time
 * instead of one after another on the serial executor.
 */
public abstract class AsyncTaskParallel<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeInParallel(Params... params) {
        // Returns this same task; running it a second time throws, as with execute.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
