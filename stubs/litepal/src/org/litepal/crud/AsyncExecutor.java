// Stand-in for the LitePal library, written for this app: background work whose result goes to a callback.
package org.litepal.crud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Runs one database operation on a shared background thread (operations run in submission order).
 * The callback given to listen() is called once, on the main thread, whether listen() comes before
 * or after the work has finished. If the work throws, the callback gets the fallback value.
 */
public final class AsyncExecutor<R, C> {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "db-async");
        t.setDaemon(true);
        return t;
    });

    private final BiConsumer<C, R> deliver;
    private C callback;
    private R result;
    private boolean done;

    AsyncExecutor(Callable<R> work, R fallback, BiConsumer<C, R> deliver) {
        this.deliver = deliver;
        WORKER.execute(() -> {
            R r = fallback;
            try {
                r = work.call();
            } catch (Exception e) {
                Log.e("DataSupport", "async database operation failed", e);
            }
            boolean post;
            synchronized (this) {
                result = r;
                done = true;
                post = callback != null;
            }
            if (post) post();
        });
    }

    public void listen(C callback) {
        boolean post;
        synchronized (this) {
            this.callback = callback;
            post = done && callback != null;
        }
        if (post) post();
    }

    private void post() {
        final C cb;
        final R r;
        synchronized (this) {
            cb = callback;
            r = result;
        }
        new Handler(Looper.getMainLooper()).post(() -> deliver.accept(cb, r));
    }
}
