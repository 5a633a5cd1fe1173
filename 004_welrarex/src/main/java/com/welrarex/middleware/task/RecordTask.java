/*
 * Runnable that prepares the RecordManager singleton when built and, on each run, sends a
 * RecordHttpCall only while the middleware config has recording on.
 */
package com.welrarex.middleware.task;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.http.call.RecordHttpCall;
import com.welrarex.middleware.record.RecordManager;

public class RecordTask implements Runnable {
    public RecordTask() {
        // Runs on the constructing thread, once, not on each run.
        RecordManager.getInstance().prepare();
    }

    @Override
    public void run() {
        // Throws ClassCastException if the singleton is not a MiddlewareImpl.
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();

        if (middleware.getConfig().isRecordEnabled()) {
            RecordHttpCall recordHttpCall = new RecordHttpCall();
            recordHttpCall.execute();
        }
    }
}
