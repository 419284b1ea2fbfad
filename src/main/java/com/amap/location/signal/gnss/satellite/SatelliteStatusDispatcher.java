/*
 * Relays satellite status events to registered listeners and keeps the latest satellite list for
 * polling. Start, stop, first fix and satellite change go out as message codes 1 to 4; the
 * first-fix time, the satellite count and the scaled C/N0 travel in arg1 and arg2. Each change
 * also stores the list and the elapsed time it arrived, and getSatellites and countSatellites use
 * that time to reject stale data. Registration with GnssProxy follows the listener count.
 */
package com.amap.location.signal.gnss.satellite;

import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;

import java.util.List;

public class SatelliteStatusDispatcher extends Dispatcher implements AmapSatelliteStatusListener {

    //缓存最新的卫星信息
    public List<AmapSatellite> satellites;
    /**
     * Elapsed-realtime milliseconds of the last satellite change, set even when the list is null;
     * 0 until a change arrives.
     */
    public long lastUpdateTime = 0;

    public ListenerWrapper createListenWrapper(AmapSatelliteStatusListener listener, AmapLooper looper) {
        return new SatelliteStatusWrapper(listener, looper);
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenWrapper((AmapSatelliteStatusListener) listener, looper);
    }

    @Override
    public void onFirstFix(int timeToFirstFixMillis) {
        callback(3, timeToFirstFixMillis, 0, null);
    }

    @Override
    public void onListenChanged() {
        if(getSize() > 0 && !mHasStart) {
            // mHasStart takes the registration result, so a failed registration is retried at the
            // next listener change.
            mHasStart = GnssProxy.getInstance().registerSatelliteStatusCallback(this, AmapContext.getWorkLooper());
        } else if(getSize() == 0 && mHasStart) {
            mHasStart = false;
            GnssProxy.getInstance().unregisterSatelliteStatusCallback(this);
        }
    }

    @Override
    public void onSatelliteChanged(int satelliteCount, float cn0, List<AmapSatellite> satellites) {
        this.satellites = satellites;
        lastUpdateTime = AmapContext.getPlatformStatus().getElapsedRealtime();
        //cn0放大100倍，传输为int型
        int cn0Int = (int) (cn0 * 100);
        callback(4, satelliteCount, cn0Int, satellites);
    }

    @Override
    public void onStarted() {
        callback(1, null);
    }

    @Override
    public void onStopped() {
        callback(2, null);
    }

    /**
     * 获取卫星信息，如果太长时间都没更新信息的话，认为卫星信息已经无效，返回空
     */
    public List<AmapSatellite> getSatellites() {
    	//最新的数据不能拿超过5s以前的
    	if(AmapContext.getPlatformStatus().getElapsedRealtime() - lastUpdateTime > 5000) {
            // Data older than 5000 ms counts as invalid. Before any update lastUpdateTime is 0, so
            // this returns null once the clock passes 5 s.
            return null;
        }
        return satellites;
    }
    
    /**
     * 统计信号强度大于cn0Threshhold的卫星数
     * 
     * @param cn0Threshhold 信号强度阈值
     * @param timeout 过期时间,单位ms
     */
    public int countSatellites(int cn0Threshhold, int timeout) {
        /**
         * 如果太长时间都没更新信息的话，认为卫星信息已经无效
         */
        if (Math.abs(AmapContext.getPlatformStatus().getElapsedRealtime() - lastUpdateTime) > timeout) {
            // Math.abs treats an age beyond timeout in either direction as stale, so a
            // lastUpdateTime ahead of the clock also yields 0.
            return 0;
        }

        int count = 0;
        if (satellites != null) {
            for (AmapSatellite satellite : satellites) {
                // The comparison is strict: with threshold 20 and C/N0 values 25, 20 and 18, only
                // the first is counted. A null list gives 0.
                if (satellite.getCn0() > cn0Threshhold) {
                    count++;
                }
            }
        }

        return count;
    }
}
