/*
 * Fans Wi-Fi updates out to many listeners while holding only one registration with WifiProxy.
 * Callers add and remove listeners here. The inherited listener registry tracks them, and
 * onListenChanged attaches this dispatcher to WifiProxy on the work looper when the first listener
 * arrives and detaches it when the last one leaves. Platform updates arrive in onWifiInfoChanged
 * and are broadcast through callback to WifiListenerWrapper instances. Queries go straight to
 * WifiProxy, and startScan throttles scan requests.
 */
package com.amap.location.signal.wifi;

import com.amap.location.signal.SignalTimestamps;
import com.amap.location.signal.provider.WifiProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.wifi.AmapWifiListener;
import com.amap.location.support.signal.wifi.IWifiManager;

import java.util.List;

public class WifiDispatcher extends Dispatcher implements AmapWifiListener, IWifiManager {

    /**
     * Elapsed-realtime reading from the last scan passed on to WifiProxy. It starts at 0, so the
     * first scan is allowed unless elapsed realtime itself is still below minScanInterval.
     */
    public long lastScanTime;

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenerWrapper((AmapWifiListener) listener, looper);
    }

    @Override
    public void onListenChanged() {

        // mHasStart stops a second platform registration. If the add fails it stays false, and the
        // next listener change tries again.
        if (getSize() > 0 && !mHasStart) {
            mHasStart = WifiProxy.getInstance().addWifiChangedListener(this, AmapContext.getWorkLooper());
        } else if (getSize() == 0 && mHasStart) {
            mHasStart = false;
            WifiProxy.getInstance().removeWifiChangedListener(this);
        }
    }


    @Override
    public boolean addWifiChangedListener(AmapWifiListener listener, AmapLooper looper) {
        return addListener(listener, looper);
    }

    /**
     * Queries skip the listener registry and read WifiProxy directly.
     */
    @Override
    public AmapWifi getConnectionInfo() {
        return WifiProxy.getInstance().getConnectionInfo();
    }

    @Override
    public List getScanResults() {
        return WifiProxy.getInstance().getScanResults();
    }

    @Override
    public int getWifiStandard() {
        return WifiProxy.getInstance().getWifiStandard();
    }

    @Override
    public boolean isScanAlwaysAvailable() {
        return WifiProxy.getInstance().isScanAlwaysAvailable();
    }

    @Override
    public boolean isWifiEnabled() {
        return WifiProxy.getInstance().isWifiEnabled();
    }

    @Override
    public boolean removeWifiChangedListener(AmapWifiListener listener) {
        return removeListener(listener);
    }

    @Override
    public boolean startScan() {
        // Skip the scan if the previous one was started too recently
        if (SignalTimestamps.minScanInterval > 0 && AmapContext.getPlatformStatus().getElapsedRealtime() - lastScanTime < SignalTimestamps.minScanInterval) {
            return false;
        }
        // Recorded before the platform call, so a scan counts toward the interval even if
        // WifiProxy.startScan returns false.
        lastScanTime = AmapContext.getPlatformStatus().getElapsedRealtime();
        return WifiProxy.getInstance().startScan();
    }

    @Override
    public void onWifiInfoChanged(List wifiList, boolean success) {
        // Encodes the update as message 1, with arg1 set to 1 for success and 0 otherwise, in the
        // form WifiListenerWrapper decodes.
        callback(1, success ? 1 : 0, 0, wifiList);
    }

    public ListenerWrapper createListenerWrapper(AmapWifiListener listener, AmapLooper looper) {
        return new WifiListenerWrapper(listener, looper);
    }
}
