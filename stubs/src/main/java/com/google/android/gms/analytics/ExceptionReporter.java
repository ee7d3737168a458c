// Stand-in for Google Analytics' com.google.android.gms.analytics.ExceptionReporter (Play services).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Reports an uncaught exception as a fatal exception hit, then hands it to the previous handler.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        mTracker = tracker;
        mPrevious = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // This description differs from the library's, which an ExceptionParser builds.
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(thread.getName() + ": " + e)
                .setFatal(true)
                .build());
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, e);
        }
    }
}
