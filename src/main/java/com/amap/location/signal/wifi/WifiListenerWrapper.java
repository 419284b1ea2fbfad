/*
 * Delivers dispatched Wi-Fi updates to one AmapWifiListener on its looper. It handles only message
 * code 1, in which obj carries the scan list and arg1 carries the success flag set by
 * WifiDispatcher.
 */
package com.amap.location.signal.wifi;

import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.wifi.AmapWifiListener;

import java.util.List;

public class WifiListenerWrapper extends ListenerWrapper {
    public WifiListenerWrapper(AmapWifiListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case 1:
                boolean success = arg1 > 0;
                // A null list is dropped, so the listener is never called with null, and codes
                // other than 1 do nothing.
                if (obj != null) {
                    ((AmapWifiListener) getListener()).onWifiInfoChanged((List) obj, success);
                }
                break;
        }
    }
}
