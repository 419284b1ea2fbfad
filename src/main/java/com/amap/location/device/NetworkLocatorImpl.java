/*
 * Turns platform network-provider fixes into AmapLocationNetwork values. requestUpdates maps each
 * listener to a handler made on the listener's looper, and removeUpdates drops that handler and
 * its pending posts. dispatch runs on the work looper for each platform fix and posts one shared
 * result to every listener's handler. The listener map and platformRequested are guarded by this
 * object's lock.
 */
package com.amap.location.device;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.location.signal.impl.util.SystemServices;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.nl.INetworkLocator;
import com.amap.location.support.nl.NetworkLocationListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Network locations from the platform's network provider, shared by all listeners through one
 * platform request that runs while any listener is registered. Each fix carries the Wi-Fi and
 * cell lists seen at that moment.
 */
public class NetworkLocatorImpl implements INetworkLocator {
    private static final String TAG = "NetworkLocator";
    public static final long PLATFORM_MIN_TIME_MS = 1000;
    /**
     * Insertion order sets the order in which fixes are posted. A listener registered again keeps
     * its place but gets a new handler.
     */
    public final Map<NetworkLocationListener, AmapHandler> listeners = new LinkedHashMap<>();
    /**
     * Set only after the platform accepted the request. removeUpdates resets it even if the
     * platform removal throws.
     */
    private boolean platformRequested = false;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            dispatch(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public synchronized boolean requestUpdates(NetworkLocationListener listener, AmapLooper looper) {
        if (listener == null) {
            return false;
        }
        AmapHandler old = listeners.put(listener, AmapContext.getHandlerThreadManager().createHandler(looper, null));
        // Posts still queued on the replaced handler are dropped, so the listener is not called
        // through two handlers.
        if (old != null) {
            old.removeCallbacksAndMessages(null);
        }
        if (!platformRequested) {
            try {
                // A distance of 0 asks for fixes whatever the movement. Callbacks arrive on the
                // work looper, where dispatch then runs.
                SystemServices.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        PLATFORM_MIN_TIME_MS, 0, platformListener, AmapContext.getWorkLooper().getLooper());
                platformRequested = true;
            } catch (Exception e) {
                // Without permission or provider nothing arrives; the next request tries again.
                ALLog.w(TAG, "network request failed", e);
            }
        }
        // Returns true even when the platform request failed, so the caller treats the listener as
        // registered.
        return true;
    }

    @Override
    public synchronized boolean removeUpdates(NetworkLocationListener listener) {
        AmapHandler handler = listeners.remove(listener);
        // A listener that is not registered, or null, gives false and changes nothing.
        if (handler == null) {
            return false;
        }
        handler.removeCallbacksAndMessages(null);
        if (listeners.isEmpty() && platformRequested) {
            try {
                SystemServices.getLocationManager().removeUpdates(platformListener);
            } catch (Exception e) {
                ALLog.w(TAG, "network remove failed", e);
            }
            platformRequested = false;
        }
        return true;
    }

    /**
     * Runs once per platform fix. It builds the result outside the lock and takes the lock only to
     * copy the listener entries.
     */
    private void dispatch(Location platformLocation) {
        List wifiList = null;
        List cellList = null;
        try {
            // Both lists are read at the moment of the fix. If the Wi-Fi read throws, both lists
            // stay null; if only the cell read throws, the Wi-Fi list is kept.
            wifiList = AmapContext.getSignalManager().getWifi().getScanResults();
            cellList = AmapContext.getSignalManager().getTelephony().getCellList();
        } catch (Exception e) {
            ALLog.w(TAG, "scan lists unavailable", e);
        }
        // A non-empty Wi-Fi list gives 1 whatever the cells hold. An empty or null Wi-Fi list
        // with, say, 3 cells gives 2. With neither list, it gives 0.
        int locType = wifiList != null && !wifiList.isEmpty() ? 1 : (cellList != null && !cellList.isEmpty() ? 2 : 0);
        final AmapLocationNetwork location = new AmapLocationNetwork(locType);
        location.setLatitude(platformLocation.getLatitude());
        location.setLongitude(platformLocation.getLongitude());
        location.setAccuracy(platformLocation.getAccuracy());
        location.setLocationUtcTime(platformLocation.getTime());
        // Every listener receives the same location and fps objects.
        final AmapFps fps = new AmapFps(wifiList, cellList);
        List<Map.Entry<NetworkLocationListener, AmapHandler>> targets;
        synchronized (this) {
            // The copy lets the posts run without holding the lock, and a concurrent register or
            // remove cannot change the map mid-iteration.
            targets = new ArrayList<>(listeners.entrySet());
        }
        for (final Map.Entry<NetworkLocationListener, AmapHandler> target : targets) {
            target.getValue().post(new Runnable() {
                @Override
                public void run() {
                    target.getKey().onLocationChanged(location, fps);
                }
            });
        }
    }
}
