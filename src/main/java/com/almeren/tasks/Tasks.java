/*
 * Runs background work on one worker thread of a ThreadPoolExecutor owned by a shared instance
 * that is created on first use, and delivers each Task's result or failure to an
 * OnCompleteListener. add(Task) submits the task and then hands it its Future. Because of that
 * order, a cancel() that comes before submission only sets a flag, and run() and setFuture both
 * check that flag. When a Task was built with an Activity that is not finishing, the listener runs
 * through runOnUiThread; otherwise it runs on the worker thread. onDestroy stops running work and
 * drops the executor.
 */
package com.almeren.tasks;

import android.app.Activity;
import android.content.Context;

import com.dynamixsoftware.ErrorAgent;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Tasks {
    /**
     * Core and maximum pool size are both this value, so submitted work runs one item at a time,
     * in the order the BlockingStack queue hands it out.
     */
    public static final int THREAD_COUNT = 1;

    private static Tasks self;

    private ThreadPoolExecutor executor;

    private Tasks() {
        // The zero keep-alive only applies to threads above the core size, and the core size
        // equals the maximum, so the single worker is never timed out.
        executor = new ThreadPoolExecutor(
                THREAD_COUNT,
                THREAD_COUNT,
                0, TimeUnit.MILLISECONDS,
                new BlockingStack()
        );
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static Tasks inst() {
        if (self == null) self = new Tasks();
        return self;
    }

    public void add(Task<?> task) {
        // setFuture must come after submit: it applies a cancel() that arrived before the Future
        // existed.
        Future<?> f = executor.submit(task);
        task.setFuture(f);
    }

    public void add(Runnable task) {
        executor.submit(task);
    }

    public void onDestroy() {
        executor.shutdownNow();
        executor = null;
    }


    public interface OnCompleteListener<T> {
        public void onComplete(T result);

        public void onCancel();
    }

    public static abstract class Task<T> implements Runnable {
        private Future<?> future;
        private OnCompleteListener<T> onCompleteListener;
        /**
         * Set only by cancel(). run() reads it before calling runTask, and onCancel requires it.
         */
        private boolean isCanceled = false;
        private Activity context;

        public Task() {
        }

        public Task(Context context, OnCompleteListener<T> l) {
            if (context instanceof Activity) {
                this.context = (Activity) context;
            }
            onCompleteListener = l;
        }

        /**
         * If the Future is already set, this cancels it at once and notifies the listener. If not,
         * the later setFuture call does both.
         */
        public void cancel() {
            isCanceled = true;
            onCancel();
        }

        public void setFuture(Future<?> future) {
            this.future = future;
            // Applies a cancel that happened before submission; it does nothing if the task was
            // not canceled.
            onCancel();
        }

        @Override
        public void run() {
            try {
                // The task was canceled while it waited in the queue, so it takes the cancel path
                // and skips runTask.
                if (isCanceled) {
                    onCancel();
                } else {
                    final T result = runTask();
                    if (onCompleteListener != null) {
                        // The result goes to the UI thread only while the Activity is still alive;
                        // otherwise the listener is called right here on the worker thread.
                        if (context != null && !context.isFinishing()) {
                            context.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Null when the task was canceled after posting.
                                            if (onCompleteListener != null) onCompleteListener.onComplete(result);
                                            onDestroy();
                                        }
                                    }
                            );
                            // Drops the Activity reference right after posting. The posted
                            // Runnable only reads onCompleteListener, which may meanwhile be
                            // cleared by a cancel.
                            context = null;
                        } else {
                            onCompleteListener.onComplete(result);
                            onDestroy();
                        }
                    } else {
                        onDestroy();
                    }

                }
            } catch (final Throwable t) {
                // Any Throwable from runTask, including runtime errors, ends here. It is reported
                // and then delivered to the listener as onCancel, using the same thread choice as
                // a success.
                ErrorAgent.reportError(t, null);
                t.printStackTrace();
                if (onCompleteListener != null) {
                    if (context != null && !context.isFinishing()) {
                        context.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onCompleteListener != null) onCompleteListener.onCancel();
                                        onDestroy();
                                    }
                                }
                        );
                        context = null;
                    } else {
                        onCompleteListener.onCancel();
                        onDestroy();
                    }
                } else {
                    onDestroy();
                }
            }
        }

        /**
         * Runs on the executor thread. The returned value goes to onComplete; a thrown exception
         * makes the listener receive onCancel instead.
         */
        public abstract T runTask() throws IOException;

        /**
         * Fires only once both cancel() and setFuture have happened. onDestroy then clears future,
         * so any later call does nothing and the listener is not notified twice.
         */
        private void onCancel() {
            if (isCanceled && future != null) {
                future.cancel(true);
                if (onCompleteListener != null) onCompleteListener.onCancel();
                onDestroy();
            }
        }

        /**
         * Releases the Future, listener and Activity so a finished or canceled task holds no
         * references to them.
         */
        final void onDestroy() {
            future = null;
            onCompleteListener = null;
            context = null;
        }
    }

}
