/*
 * Concrete BaseTask that passes its looper, total duration and interval straight to the base
 * constructor and does nothing when it finishes.
 */
package com.amap.location.sdk.scheduler.single;

import com.amap.location.sdk.scheduler.BaseTask;
import com.amap.location.support.handler.AmapLooper;

public class SingleTimerRetryTask extends BaseTask {

    public SingleTimerRetryTask(AmapLooper looper, int totalDuration, int interval) {
        super(looper, totalDuration, interval);
    }


    @Override
    public void onFinish() {

    }
}
