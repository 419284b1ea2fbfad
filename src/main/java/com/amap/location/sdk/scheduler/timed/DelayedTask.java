/*
 * Concrete BaseTask that forwards its looper, duration and interval to BaseTask and does nothing
 * on finish.
 */
package com.amap.location.sdk.scheduler.timed;

import com.amap.location.sdk.scheduler.BaseTask;
import com.amap.location.support.handler.AmapLooper;

public class DelayedTask extends BaseTask {
    public DelayedTask(AmapLooper looper, int totalDuration, int interval) {
        super(looper, totalDuration, interval);
    }


    @Override
    public void onFinish() {

    }
}
