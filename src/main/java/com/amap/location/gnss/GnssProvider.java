package com.amap.location.gnss;

import com.amap.location.gnss.algo.GnssAlgoAdapter;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapLocationListener;

import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the attached soft-GNSS algorithms on the GPS fixes: 1 is the base algorithm, 2 the drift
 * filter and 3 the drift algorithm. GPS updates are requested only while an algorithm is attached.
 */
public class GnssProvider {
    public final Map<Integer, GnssAlgoAdapter> algos = new TreeMap<>();
    private final AmapLooper looper;
    private boolean requested = false;

    private final AmapLocationListener gnssListener = new AmapLocationListener("GnssProvider") {
        @Override
        public void onLocationChanged(AmapLocation location) {
            Map<Integer, GnssAlgoAdapter> current;
            synchronized (GnssProvider.this) {
                current = new TreeMap<>(algos);
            }
            for (Map.Entry<Integer, GnssAlgoAdapter> entry : current.entrySet()) {
                entry.getValue().onLocation(entry.getKey(), location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status) {
        }
    };

    public GnssProvider(AmapLooper looper) {
        this.looper = looper;
    }

    /**
     * Adding an id again replaces its adapter.
     */
    public synchronized void addAlgo(int id, GnssAlgoAdapter adapter) {
        algos.put(id, adapter);
        checkAlgo();
    }

    public synchronized void removeAlgo(int id) {
        algos.remove(id);
        checkAlgo();
    }

    /**
     * Brings the GPS request in line with the attached algorithms; a request that failed is tried
     * again on the next check.
     */
    public synchronized void checkAlgo() {
        if (!algos.isEmpty() && !requested) {
            requested = AmapContext.getSignalManager().getGnss().requestGnssUpdates(gnssListener, looper);
        } else if (algos.isEmpty() && requested) {
            AmapContext.getSignalManager().getGnss().removeGnssUpdates(gnssListener);
            requested = false;
        }
    }
}
