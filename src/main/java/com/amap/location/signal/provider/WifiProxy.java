/*
 * Exposes the Wi-Fi manager interface through one shared instance whose methods all forward to a
 * platform Wi-Fi manager. The delegate comes from the signal provider in AmapContext on the first
 * getProvider call and is reused afterwards. Scan results, connection info and flags are returned
 * unchanged. WifiDispatcher uses this class as its source for both queries and scan requests.
 */
package com.amap.location.signal.provider;

import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.wifi.AmapWifiListener;
import com.amap.location.support.signal.wifi.IWifiManager;

import java.util.List;

public class WifiProxy extends LazyProvider implements IWifiManager {

    public static final WifiProxy instance = new WifiProxy();
    public static WifiProxy getInstance(){
        return instance;
    }

    @Override
    public Object createProvider() {
        return createWifiProvider();
    }

    /**
     * Asks AmapContext each time it runs; only getProvider keeps the result, so calling it
     * directly skips the cache.
     */
    public IWifiManager createWifiProvider(){
        return AmapContext.getSignalProvider().createWifiProvider();
    }

    @Override
    public boolean addWifiChangedListener(AmapWifiListener listener, AmapLooper looper) {
        return ((IWifiManager) getProvider()).addWifiChangedListener(listener, looper);
    }

    @Override
    public AmapWifi getConnectionInfo() {
        return ((IWifiManager) getProvider()).getConnectionInfo();
    }

    @Override
    public List getScanResults() {
        return ((IWifiManager) getProvider()).getScanResults();
    }

    @Override
    public int getWifiStandard() {
        return ((IWifiManager) getProvider()).getWifiStandard();
    }

    @Override
    public boolean isScanAlwaysAvailable() {
        return ((IWifiManager) getProvider()).isScanAlwaysAvailable();
    }

    @Override
    public boolean isWifiEnabled() {
        return ((IWifiManager) getProvider()).isWifiEnabled();
    }

    @Override
    public boolean removeWifiChangedListener(AmapWifiListener listener) {
        return ((IWifiManager) getProvider()).removeWifiChangedListener(listener);
    }

    @Override
    public boolean startScan() {
        // Scans requested here are not throttled; WifiDispatcher applies the minimum-interval
        // check before it calls this.
        return ((IWifiManager) getProvider()).startScan();
    }

}
