/*
 * Defines a looper-driven BaseTask that carries a network location listener with an empty
 * callback, so every location it receives is discarded. The listener is public and is not
 * registered anywhere in this file. When the task finishes, it removes that listener from the
 * network locator obtained through AmapContext.
 */
package com.amap.location.sdk.scheduler.network;

import com.amap.location.sdk.scheduler.BaseTask;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.nl.NetworkLocationListener;

public class NetworkLocationTask extends BaseTask {
    /**
     * 空实现的网络定位监听
     */
    public NetworkLocationListener locationListener = new NetworkLocationListener(512) {
        @Override
        public void onLocationChanged(AmapLocationNetwork networkLocation, AmapFps fps) {
        }
    };

    /**
     * Passes the looper, total duration and loop interval unchanged to BaseTask.
     */
    public NetworkLocationTask(AmapLooper looper, int totalDuration, int loopIntervalMs) {
        super(looper, totalDuration, loopIntervalMs);
    }

    @Override
    public void onFinish() {
        // 结束时移除网络定位监听
        AmapContext.getNetworkLocator().removeUpdates(locationListener);
    }
}
