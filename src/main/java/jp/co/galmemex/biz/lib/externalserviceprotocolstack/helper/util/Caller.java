package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs code on another thread's looper and waits for it.
 */
public final class Caller {

    private Caller() {
    }

    /**
     * Runs the callable on the handler's thread (at once when that is this thread), waits, and
     * returns its result or throws its exception.
     */
    public static <T> T call(Handler handler, Callable<T> callable) throws Exception {
        if (handler.getLooper().isCurrentThread()) {
            return callable.call();
        }
        FutureTask<T> task = new FutureTask<>(callable);
        if (!handler.post(task)) {
            throw new IllegalStateException("the handler's thread has ended");
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }
}
