package com.peldevik.overseas.sdk.common.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs fetchResult on a worker thread and hands its result to onResult on the main thread,
 * unless the task was cancelled or its activity is finishing by then.
 */
public abstract class BaseTask<T> {
    private volatile boolean cancelled = false;

    protected abstract T fetchResult();

    protected abstract void onResult(T result);

    public abstract Activity getActivity();

    protected abstract void onCancelled();

    public void start() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final T result = fetchResult();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (!cancelled && (activity == null || !activity.isFinishing())) {
                            onResult(result);
                        }
                    }
                });
            }
        }).start();
    }

    public void cancel(boolean cancel) {
        if (cancel) {
            cancelled = true;
            onCancelled();
        }
    }
}
