/*
 * Fans GNSS measurement batches out to registered listeners, throttling them and caching the
 * latest one. Platform batches arrive through onGnssMeasurementsReceived. It drops any batch that
 * comes sooner than minIntervalMs after the last one kept, stores a kept batch in lastMeasurement,
 * and posts it as message code 1. Status changes go out as code 2. onListenChanged registers with
 * GnssProxy on the work looper while listeners exist and unregisters when none remain, and
 * getLatestMeasurement serves the cached pair only while it is under 5 s old.
 */
package com.amap.location.signal.gnss.measurement;

import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapGnssMeasurementListener;

import java.util.List;

public class GnssMeasurementDispatcher extends Dispatcher implements AmapGnssMeasurementListener {

    //缓存最新的数据
    public Object[] lastMeasurement = new Object[2];
    public long lastReceivedTime;
    //回调间隔
    public long minIntervalMs = 500;

    public ListenerWrapper createListenWrapper(AmapGnssMeasurementListener listener, AmapLooper looper) {
        return new GnssMeasurementWrapper(listener, looper);
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenWrapper((AmapGnssMeasurementListener) listener, looper);
    }

    @Override
    public void onGnssMeasurementsReceived(List measurement, AmapGnssClock clock) {
        long current = AmapContext.getPlatformStatus().getElapsedRealtime();
        // Throttle example with the default 500 ms: after a batch kept at 1000 ms, one at 1300 ms
        // is dropped (300 < 500) while one at 1600 ms passes. A lastReceivedTime of 0 lets the
        // first batch through, and an interval of 0 or less turns the check off.
        if(minIntervalMs > 0 && lastReceivedTime > 0 && (current - lastReceivedTime) < minIntervalMs) {
            return;
        }
        lastMeasurement[0] = measurement;
        lastMeasurement[1] = clock;
        lastReceivedTime = current;
        callback(1, new Object[]{measurement, clock});
    }

    @Override
    public void onListenChanged() {
        if(getSize() > 0 && !mHasStart) {
            // The interval is reread from the cloud key on every start, defaulting to 500.
            // mHasStart takes the registration result, so a failed registration is tried again at
            // the next listener change.
            minIntervalMs = AmapCloudManager.getInstance().getCloud("maxrgminter", 500);
            mHasStart = GnssProxy.getInstance().registerGnssMeasurementsCallback(this, AmapContext.getWorkLooper());
        } else if(getSize() == 0 && mHasStart) {
            mHasStart = false;
            GnssProxy.getInstance().unregisterGnssMeasurementsCallback(this);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        callback(2, status);
    }

    public Object[] getLatestMeasurement() {
        //最新的数据不能拿超过5s以前的
        if(AmapContext.getPlatformStatus().getElapsedRealtime() - lastReceivedTime > 5000) {
            return null;
        }
        // Returns the cached array itself, so later batches overwrite the slots a caller is
        // holding.
        return lastMeasurement;
    }

}
