/*
 * Combines the location listeners of one provider ("gps" or "passive") into a single platform
 * request made through GnssProxy. On each onListenChanged it takes the smallest minTime and
 * minDistance over all listeners and ORs their mock filters. It re-issues the request when those
 * values changed or when a restart is otherwise due. The shared locationListener receives platform
 * events and sends them to every wrapper with codes 1 to 4. For "gps", cloud settings may add a
 * LocationModeListener, which resets GNSS after it is turned back on. They may also add a
 * ForegroundRetryListener, which resets it on return to the foreground after a period without
 * fixes.
 */
package com.amap.location.signal.gnss.request;

import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.app.MessageCenter;
import com.amap.location.support.app.MessageCenterListener;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.status.PhoneStatListener;
import com.amap.location.support.uptunnel.UpTunnel;

import java.util.Set;

import org.json.JSONObject;

/**
 * gps或非gps定位请求分发
 */
public class ProviderDispatcher extends Dispatcher {

    public String provider;
    public String logTag = "locmgr";

    /**
     * These sentinel values mark that no request is running. They are restored after a failed
     * start or a full stop, and because mHasStart is then false, the next onListenChanged restarts
     * the request.
     */
    public long minTime = Long.MAX_VALUE;
    public double minDistance = Double.MAX_VALUE;
    /**
     * Reused buffer, cleared at the start of each logRequestInfo.
     */
    public StringBuffer requestInfo = new StringBuffer();

    public ForegroundRetryListener retryListener;
    public LocationModeListener locationModeListener;
    //上次成功开启时的isLocationDim
    public boolean locationDim;

    public ProviderDispatcher(String provider) {
        this.provider = provider;
        this.logTag = provider + this.logTag;

        // Only the gps dispatcher reads the cloud switches. A passive dispatcher leaves both
        // helpers null, so every later null check skips them.
        if ("gps".equals(this.provider)) {
            try {
                //是否注册phonestat监听定位开关变化，以重启gnss
                if (AmapCloudManager.getInstance().getCloud("gnssReset", false)) {
                    this.locationModeListener = new LocationModeListener();
                }

                // A value of 0 or less disables the retry helper; a positive value becomes its
                // retry interval in milliseconds.
                long lostPeriod = AmapCloudManager.getInstance().getCloud("gllt", 0);
                if (lostPeriod > 0) {
                    this.retryListener = new ForegroundRetryListener(lostPeriod);
                }
            } catch (Exception e) {
                // A failure while reading cloud settings leaves whichever helpers were not yet
                // created as null; the dispatcher still works without them.
                ALLog.d(e);
            }
        }
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenerWrapper((AmapLocationListener) listener, looper);
    }

    public ListenerWrapper createListenerWrapper(AmapLocationListener listener,
                                                 AmapLooper looper) {
        return new GnssListenerWrapper(listener, looper);
    }

    /**
     * Single listener registered with GnssProxy for this provider. onListenChanged sets its
     * minTime, minDistance and filterMock to the combined values. Each event is forwarded with the
     * code that GnssListenerWrapper.handleMessage switches on.
     */
    public AmapLocationListener locationListener = new AmapLocationListener(
            "GnssLocationManager") {
        @Override
        public void onLocationChanged(AmapLocation location) {
            callback(1, location);

            // Each delivered fix refreshes the retry listener's activity time, which its onChange
            // compares against the retry interval.
            if (ProviderDispatcher.this.retryListener != null) {
                ProviderDispatcher.this.retryListener.recordActive();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            callback(4, provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            callback(3, provider);
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            // The status travels in arg1 and the provider in the object, matching how case 2 of
            // the wrapper reads them.
            callback(2, status, 0, provider);
        }
    };

    @Override
    public synchronized void onListenChanged() {

        //记录请求信息日志
        logRequestInfo();

        if (getSize() > 0) {
            boolean needRestart = true;
            //参数未变化时，仅在未开启或上次开启时isLocationDim为true的情况下重启
            boolean restartIfUnchanged = !mHasStart || locationDim;

            long newMinTime = Long.MAX_VALUE;
            double newMinDistance = Double.MAX_VALUE;
            boolean newFilterMock = false;
            // Example: listeners with (1000, 5) and (3000, 0) give minTime 1000 and minDistance 0.
            // If any one listener filters mocks, the shared listener is set to filter them too.
            for (AmapLocationListener listener : (Set<AmapLocationListener>) getListeners()) {
                newMinTime = Math.min(newMinTime, listener.getMinTime());
                newMinDistance = Math.min(newMinDistance, listener.getMinDistance());
                newFilterMock |= listener.isFilterMock();
            }

            if (minTime != newMinTime || minDistance != newMinDistance) {
                minTime = newMinTime;
                minDistance = newMinDistance;
            } else {
                needRestart = restartIfUnchanged;
            }

            //更新filterMock
            locationListener.setFilterMock(newFilterMock);

            //更新参数到locationListener
            locationListener.setMinDistance(minDistance);
            locationListener.setMinTime(minTime);

            // The old platform registration is removed before the new request, so only one
            // registration per provider is kept with GnssProxy.
            if (needRestart) {
                if (mHasStart) {
                    removeProviderUpdates();
                }

                if ("gps".equals(provider)) {
                    mHasStart = GnssProxy.getInstance().requestGnssUpdates(locationListener,
                            AmapContext.getWorkLooper());
                } else {
                    mHasStart = GnssProxy.getInstance().requestPassiveUpdates(locationListener,
                            AmapContext.getWorkLooper());
                }

                // This runs on every successful restart; startListening returns early when it is
                // already listening.
                if (locationModeListener != null && mHasStart) {
                    //开启定位模式的监听
                    locationModeListener.startListening();
                }

                if (retryListener != null && mHasStart) {
                    //开启前台gnss重试模式
                    MessageCenter.addStatListener(retryListener);
                }

                //如果没有成功开启，记录下边界值，等下次更新开启
                if (!mHasStart) {
                    minTime = Long.MAX_VALUE;
                    minDistance = Double.MAX_VALUE;
                } else {
                    //成功开启后，记录isLocationDim
                    locationDim = AmapContext.getSignalManager().getPhoneStat().isLocationDim();
                }
            }
        }
        //如果当前没有监听并且已经开启，则移除监听
        else if (getSize() == 0 && mHasStart) {
            // The flag and the combined values are cleared before removal, so the next listener
            // added always starts a fresh request.
            mHasStart = false;
            minTime = Long.MAX_VALUE;
            minDistance = Double.MAX_VALUE;

            removeProviderUpdates();

            if (locationModeListener != null) {
                //停止监听LocationMode
                locationModeListener.stopListening();
            }

            if (retryListener != null) {
                //停止前台的消息重试功能
                MessageCenter.removeStatListener(retryListener);
            }
        }

        // Runs after every update, whether or not anything was started or stopped.
        GnssProxy.getInstance().onListenChanged();
    }

    public final void removeProviderUpdates() {
        if ("gps".equals(provider)) {
            GnssProxy.getInstance().removeGnssUpdates(locationListener);
        } else {
            GnssProxy.getInstance().removePassiveUpdates(locationListener);
        }
    }

    /**
     * Called before the new minimum values are computed, so the logged minTime, minDistance and
     * started flag describe the previous request. Any exception while building the text is only
     * logged at debug level.
     */
    public final void logRequestInfo() {
        try {
            requestInfo.setLength(0);
            requestInfo
                    .append(provider + " req info ")
                    .append(minTime).append(",")
                    .append(minDistance).append(",")
                    .append(mHasStart).append(",")
                    .append(getSize())
                    .append("[");
            for (AmapLocationListener listener : (Set<AmapLocationListener>) getListeners()) {
                if (listener != null) {
                    requestInfo
                            .append(listener.getName()).append(",")
                            .append(listener.toString()).append(",")
                            .append(listener.getMinTime()).append(",")
                            .append(listener.getMinDistance()).append(",")
                            .append(listener.isFilterMock())
                            .append("*");
                }
            }
            requestInfo.append("]");
            ALLog.i(logTag, requestInfo.toString());
        } catch (Exception e) {
            ALLog.d(e);
        }
    }

    public void resetGnss() {
        // All three conditions must hold: the request is started, GNSS is enabled and the provider
        // is "gps". A passive dispatcher never resets.
        if (mHasStart
                && AmapContext.getSignalManager().getGnss().isGnssEnable()
                && "gps".equals(provider)) {
            GnssProxy.getInstance().resetGnssRequest();
        }
    }

    public boolean isStarted() {
        return mHasStart;
    }

    /**
     * 用户从后台进入前台，并且超过一段时间未获取到位置进行重试
     */
    public class ForegroundRetryListener implements MessageCenterListener {
        public long retryIntervalMs;
        /**
         * Elapsed time of the last reset triggered by onChange; it is 0 until the first retry.
         */
        public long lastRetryTime = 0;
        public long lastActiveTime = 0;

        public ForegroundRetryListener(long retryIntervalMs) {
            this.retryIntervalMs = retryIntervalMs;
        }

        public void recordActive() {
            lastActiveTime = AmapContext.getPlatformStatus().getElapsedRealtime();
            // A fix is counted only when it arrives within 2000 ms after the last retry.
            if (lastActiveTime - lastRetryTime < 2000) {
                //统计只统计2秒以内的前后动作，其他时候拿不到位置就是拿不到
                UpTunnel.addCount(100770);
            }
        }

        @Override
        public long getAction() {
            return 1L;
        }

        @Override
        public void onChange(int isForeground) {
            // Only the value 1 continues, and MessageCenter.onForeground must also report true.
            if (isForeground != 1) {
                return;
            }

            if (!MessageCenter.onForeground()) {
                return;
            }

            // Example: with an interval of 30000 and the last fix 20000 ago, nothing happens.
            // After 40000 without a fix, resetGnss runs, and it still checks that the request is
            // started and GNSS is enabled.
            if (AmapContext.getPlatformStatus().getElapsedRealtime() - lastActiveTime
                    < retryIntervalMs) {
                return;
            }

            resetGnss();
            UpTunnel.addCount(100769);
            lastRetryTime = AmapContext.getPlatformStatus().getElapsedRealtime();
            ALLog.i(getLogTag(ProviderDispatcher.this), "gnss lose retryStart");
        }

    }

    public class LocationModeListener implements PhoneStatListener {
        //是否已注册监听
        public boolean listening;
        /**
         * Set when GNSS is seen disabled. The next status change that finds GNSS enabled again
         * clears it and resets the request.
         */
        public boolean pendingModeChange = false;

        private LocationModeListener() {}

        public void startListening() {
            if (listening) {
                return;
            }

            // If GNSS is already off when listening starts, a change is marked as pending, so the
            // first later status change that finds GNSS on triggers a reset.
            pendingModeChange = !AmapContext.getSignalManager().getGnss().isGnssEnable();
            AmapContext.getSignalManager().getPhoneStat()
                    .addStatusListener(this, AmapContext.getWorkLooper());
            listening = true;
        }

        public void stopListening() {
            if (!listening) {
                return;
            }

            // Clearing the flag keeps a disable seen in an earlier listening period from resetting
            // a later request.
            pendingModeChange = false;
            AmapContext.getSignalManager().getPhoneStat()
                    .removeStatusListener(this);
            listening = false;
        }

        @Override
        public void onChange(long statusType, JSONObject statusObject) {
            if (statusType != 1L) {
                return;
            }

            // Status changes are ignored while this dispatcher's request is not started.
            if (!isRequestStarted(ProviderDispatcher.this)) {
                return;
            }

            //先收集消息，等从关到开时候再进行更新
            if (!AmapContext.getSignalManager().getGnss().isGnssEnable()) {
                pendingModeChange = true;
                return;
            }

            if (pendingModeChange) {
                pendingModeChange = false;
                resetGnss();
                ALLog.i(getLogTag(ProviderDispatcher.this), "location mode change request: " + "gps".equals(
                        getProvider(ProviderDispatcher.this)));
            }
        }

        @Override
        public long getAction() {
            return 1L;
        }
    }

    /**
     * Static accessors that let the inner listener classes read fields of the outer dispatcher.
     */
    public static String getLogTag(ProviderDispatcher dispatcher) {
        return dispatcher.logTag;
    }

    public static String getProvider(ProviderDispatcher dispatcher) {
        return dispatcher.provider;
    }

    public static boolean isRequestStarted(ProviderDispatcher dispatcher) {
        return dispatcher.mHasStart;
    }

    public static ForegroundRetryListener getRetryListener(ProviderDispatcher dispatcher) {
        return dispatcher.retryListener;
    }
}
