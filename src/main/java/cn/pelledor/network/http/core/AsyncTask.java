/*
 * A minimal replacement for android.os.AsyncTask built on one FutureTask per instance.
 * executeOnExecutor stores the parameters and hands the future to an executor. The future's
 * callable runs doInBackground on a worker thread and always posts the outcome to a main-looper
 * Handler. There it becomes onPostExecute, or onCancelled when the cancel flag is set. The flags
 * are atomics because the worker, the main thread and whoever calls cancel all read and write
 * them.
 */
package cn.pelledor.network.http.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small android.os.AsyncTask: doInBackground runs on the given executor, and onProgressUpdate,
 * onPostExecute or onCancelled run on the main looper. A task can be executed once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Daemon threads, so a pending request never keeps the process alive.
     */
    public static final Executor THREAD_POOL_EXECUTOR = newExecutor();

    /**
     * Bound to the main looper, so the callbacks run on the UI thread whichever thread created the
     * task.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Tells done() whether call() ever started, so a task cancelled before it ran still gets
     * exactly one delivery.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private final AtomicBoolean mExecuted = new AtomicBoolean();
    private final FutureTask<Result> mFuture;
    /**
     * Written in executeOnExecutor before the future is queued and read on the worker; volatile
     * makes that write visible there.
     */
    private volatile Params[] mParams;

    public AsyncTask() {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                // Set first, so done() knows that the finally block below has already posted a
                // result.
                mTaskInvoked.set(true);
                Result result = null;
                try {
                    result = doInBackground(mParams);
                } catch (Throwable t) {
                    // A failing doInBackground is turned into a cancellation, so the main thread
                    // sees onCancelled rather than onPostExecute(null).
                    mCancelled.set(true);
                    throw t;
                } finally {
                    // Runs on success and on failure, so every started task posts once; on failure
                    // result is still null.
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    // The worker was interrupted; the result is already posted.
                } catch (ExecutionException e) {
                    // A failure recorded by the future is rethrown here, wrapped, on the thread
                    // that completed it.
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // Cancelled before it ran: onCancelled still has to be delivered.
                    if (!mTaskInvoked.get()) {
                        postResult(null);
                    }
                }
            }
        };
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Marks the task cancelled, so onCancelled runs instead of onPostExecute. Returns false when
     * the task had already completed.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when the future has already finished, so a result that was posted
        // but not yet delivered still turns into onCancelled.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
            Params... params) {
        // compareAndSet lets only the first call through, even when two threads race; every later
        // call throws.
        if (!mExecuted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        mParams = params;
        exec.execute(mFuture);
        return this;
    }

    protected final void publishProgress(final Progress... values) {
        // Progress is dropped once the task is cancelled; the values array is captured and
        // delivered later on the main thread.
        if (!isCancelled()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void postResult(final Result result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the message runs, not when it was posted, so a cancel in
                // between still wins.
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    private static ExecutorService newExecutor() {
        // The cached pool has no upper bound: it reuses idle threads and creates a new one
        // whenever all are busy.
        return Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // The counter starts at 1, so threads are named "AsyncTask #1", "AsyncTask #2" and
                // so on.
                Thread t = new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
    }
}
