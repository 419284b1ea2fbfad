package com.amap.location.sdk.scheduler;

import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;

/**
 * Runs a step on a looper: once at start, then every interval ms, until totalDuration ms have
 * passed since start or stop is called. onFinish then runs once on the looper, and no step runs
 * after it. An interval of 0 or less runs the step only once.
 */
public abstract class BaseTask {
    private static final String TAG = "BaseTask";
    public final AmapHandler handler;
    public final int totalDuration;
    public final int interval;
    public Runnable step;
    public boolean started = false;
    public volatile boolean finished = false;

    public final Runnable stepTask = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            try {
                step.run();
            } catch (Throwable t) {
                // A failing step must not end the schedule; the next interval tries again.
                ALLog.w(TAG, "step failed", t);
            }
            if (interval > 0) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            finished = true;
            handler.removeCallbacks(stepTask);
            onFinish();
        }
    };

    public BaseTask(AmapLooper looper, int totalDuration, int interval) {
        this.handler = AmapContext.getHandlerThreadManager().createHandler(looper, null);
        this.totalDuration = totalDuration;
        this.interval = interval;
    }

    /**
     * Only the first call starts the task; a finished task doesn't start again.
     */
    public synchronized void start(Runnable step) {
        if (started) {
            return;
        }
        started = true;
        this.step = step;
        // Queued ahead of every later step, so a step due at the same moment as the finish comes
        // after it and never runs.
        handler.postDelayed(finishTask, totalDuration);
        handler.post(stepTask);
    }

    /**
     * Ends the task early. onFinish still runs on the looper, once.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        handler.removeCallbacks(stepTask);
        handler.removeCallbacks(finishTask);
        handler.post(finishTask);
    }

    /**
     * Releases what the task holds. Runs once, on the looper.
     */
    public abstract void onFinish();
}
