/*
 * Concrete BaseTask that forwards its looper, duration and interval to BaseTask unchanged and has
 * an empty finish hook.
 */
package com.amap.location.sdk.scheduler.single;

import com.amap.location.sdk.scheduler.BaseTask;
import com.amap.location.support.handler.AmapLooper;

public class SingleTimerTask extends BaseTask {

    public SingleTimerTask(AmapLooper looper, int totalDuration, int interval) {
        super(looper, totalDuration, interval);
    }


    @Override
    public void onFinish() {

    }
}
