/*
 * Keeps the gps and network sources in step with the requested mask, minimum time, background mode
 * and enabled flag. Each public setter stores its value under the object's lock and then calls
 * apply(), which requests or removes each source as needed. Gps provider on and off events also
 * feed back into apply(), to start or stop the network fallback. Fixes from both sources go
 * straight to the single FusionLocationListener. Satellite reports go to every added
 * IGnssSatelliteListener.
 */
package com.amap.location.fusion.original;

import com.amap.location.api.listener.IGnssSatelliteListener;
import com.amap.location.fusion.FusionLocationListener;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.nl.NetworkLocationListener;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The raw sources behind FusionProvider. The type mask selects them: 1 gps, 2 network, 4 indoor.
 * No indoor locator is part of this library, so bit 4 requests nothing. In background mode gps
 * fixes come at most every "bgGpsMinTime" ms of the config (10000 by default). With fallback on,
 * a gps-only request also runs the network source while the GPS provider is off.
 */
public class OriginalProvider {
    private static final String TAG = "OriginalProvider";
    public static final int TYPE_GPS = 1;
    public static final int TYPE_NETWORK = 2;
    /**
     * Tells the network locator that fusion asked for the updates.
     */
    public static final int NETWORK_REQUESTER = 1;

    private final boolean fallbackEnabled;
    private final FusionLocationListener listener;
    private final JSONObject config;
    private final AmapLooper looper;
    public int typeMask = 0;
    public long minTime = 0;
    public boolean backgroundMode = false;
    public boolean enabled = true;
    public boolean gpsRequested = false;
    public boolean networkRequested = false;
    /**
     * The last known gps provider state. It is read from the gnss locator when gps is first
     * requested and afterwards updated by the provider callbacks. Only the network fallback
     * decision reads it.
     */
    private boolean gpsProviderOn;
    /**
     * No code here unregisters the satellite callback or removes a satellite listener, so once
     * true this flag stays true.
     */
    private boolean satelliteRegistered = false;
    public final List<IGnssSatelliteListener> satelliteListeners = new CopyOnWriteArrayList<>();

    private final AmapLocationListener gpsListener = new AmapLocationListener("OriginalProvider") {
        @Override
        public void onLocationChanged(AmapLocation location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
            // The owner hears the event first, then apply() re-evaluates the fallback. For
            // example, with a gps-only mask and fallback on, a disabled provider starts the
            // network source.
            onGpsProviderChanged(false);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
            onGpsProviderChanged(true);
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            listener.onStatusChanged(provider, status);
        }
    };

    private final NetworkLocationListener networkListener = new NetworkLocationListener(NETWORK_REQUESTER) {
        @Override
        public void onLocationChanged(AmapLocationNetwork location, AmapFps fps) {
            // The fps lists are dropped and only the location is forwarded.
            listener.onLocationChanged(location);
        }
    };

    private final AmapSatelliteStatusListener satelliteListener = new AmapSatelliteStatusListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onFirstFix(int ttffMillis) {
        }

        @Override
        public void onSatelliteChanged(int usedCount, float meanCn0, List<AmapSatellite> satellites) {
            // The copy-on-write list lets listeners be added while a report is being delivered.
            for (IGnssSatelliteListener target : satelliteListeners) {
                target.onGnssSatelliteChanged(usedCount, meanCn0, satellites);
            }
        }
    };

    public OriginalProvider(boolean fallbackEnabled, FusionLocationListener listener, JSONObject config, AmapLooper looper) {
        this.fallbackEnabled = fallbackEnabled;
        this.listener = listener;
        // A null config becomes an empty object, so apply() can read bgGpsMinTime without a null
        // check and falls back to 10000.
        this.config = config == null ? new JSONObject() : config;
        this.looper = looper;
    }

    public synchronized void requestUpdates(int typeMask, long minTime) {
        this.typeMask = typeMask;
        this.minTime = minTime;
        apply();
    }

    public synchronized void removeUpdates() {
        // Clears only the mask and keeps minTime, so apply() stops both sources.
        this.typeMask = 0;
        apply();
    }

    public synchronized void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        apply();
    }

    /**
     * While disabled, no source runs; the requested mask is kept and resumes on enable.
     */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    public void addGnssSatelliteListener(IGnssSatelliteListener satelliteListener) {
        // The duplicate check and the add run outside the lock. Only the callback registration
        // below is guarded.
        if (satelliteListener == null || satelliteListeners.contains(satelliteListener)) {
            return;
        }
        satelliteListeners.add(satelliteListener);
        synchronized (this) {
            if (!satelliteRegistered) {
                // A false return leaves the flag unset, so the next new listener tries to register
                // again.
                satelliteRegistered = AmapContext.getSignalManager().getGnss().registerSatelliteStatusCallback(this.satelliteListener, looper);
            }
        }
    }

    public synchronized void reportStatus() {
        ALLog.i(TAG, "mask:" + typeMask + ",minTime:" + minTime + ",bg:" + backgroundMode + ",enabled:" + enabled
                + ",gps:" + gpsRequested + ",network:" + networkRequested + ",fallback:" + fallbackEnabled);
    }

    /**
     * Synchronized because the gps callbacks call it from the looper thread, outside the public
     * setters.
     */
    private synchronized void onGpsProviderChanged(boolean on) {
        gpsProviderOn = on;
        apply();
    }

    /**
     * Each caller holds the object's lock, which apply() relies on for every field it reads and
     * writes.
     */
    private void apply() {
        boolean wantGps = enabled && (typeMask & TYPE_GPS) != 0;
        if (wantGps) {
            // In background mode with minTime 1000 and the default, the result is max(1000, 10000)
            // = 10000. With minTime 30000 it stays 30000. In foreground mode minTime is used
            // unchanged.
            long gpsMinTime = backgroundMode ? Math.max(minTime, config.optLong("bgGpsMinTime", 10000)) : minTime;
            gpsListener.setMinTime(gpsMinTime);
            if (!gpsRequested) {
                // The provider state is read only on the first request. While gps stays requested,
                // the provider callbacks keep it current.
                gpsProviderOn = AmapContext.getSignalManager().getGnss().isGnssEnable();
            }
            // Asked again on every change, so the locator takes up the new minimum time.
            gpsRequested = AmapContext.getSignalManager().getGnss().requestGnssUpdates(gpsListener, looper);
        } else if (gpsRequested) {
            AmapContext.getSignalManager().getGnss().removeGnssUpdates(gpsListener);
            gpsRequested = false;
        }

        // With mask 1, fallback on and the provider off, this is true. With mask 1 and the
        // provider on, it is false. Mask 2 gives true whatever gps does, and disabled always gives
        // false.
        boolean wantNetwork = enabled && ((typeMask & TYPE_NETWORK) != 0
                || (fallbackEnabled && wantGps && !gpsProviderOn));
        if (wantNetwork && !networkRequested) {
            // A false return leaves networkRequested unset, so the next apply() asks again.
            networkRequested = AmapContext.getNetworkLocator().requestUpdates(networkListener, looper);
        } else if (!wantNetwork && networkRequested) {
            AmapContext.getNetworkLocator().removeUpdates(networkListener);
            networkRequested = false;
        }
    }
}
