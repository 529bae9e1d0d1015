package io.pov.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An AsyncTask-like base whose tasks all run side by side: each executeParallel call gets its own
 * pool thread, so a slow task (a contacts load that retries for minutes) never holds up the
 * others. onPreExecute runs on the calling thread, doInBackground on a pool thread, and
 * onPostExecute on the main thread. A task runs once; a cancelled task never reaches
 * onPostExecute.
 */
public abstract class MultithreadedAsyncTask<Params, Progress, Result> {

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static final ExecutorService PARALLEL_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MultithreadedAsyncTask #" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean executed = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Thread worker;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Kept for subclasses' progress hooks; no task in the app publishes progress.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    /**
     * Starts the task on the parallel pool. params may be a single value, an array, null (handed
     * to doInBackground as a null array) or nothing.
     *
     * @throws IllegalStateException when the task has already been executed
     */
    @SafeVarargs
    public final void executeParallel(final Params... params) {
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        onPreExecute();
        PARALLEL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (MultithreadedAsyncTask.this) {
                    worker = Thread.currentThread();
                }
                Result result = null;
                try {
                    if (!isCancelled()) {
                        result = doInBackground(params);
                    }
                } finally {
                    synchronized (MultithreadedAsyncTask.this) {
                        worker = null;
                        // A cancel(true) that came in late must not interrupt the pool's next task.
                        Thread.interrupted();
                    }
                }
                final Result finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            onPostExecute(finalResult);
                        }
                    }
                });
            }
        });
    }

    /**
     * Marks the task cancelled, so its result is dropped; with mayInterruptIfRunning the
     * background thread is also interrupted. Returns false if it was already cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean changed = cancelled.compareAndSet(false, true);
        if (mayInterruptIfRunning) {
            synchronized (this) {
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
        return changed;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
