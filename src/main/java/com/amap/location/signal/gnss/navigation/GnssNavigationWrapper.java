/*
 * Delivers dispatcher messages to an AmapGnssNavigationListener on its looper. Code 1 casts the
 * payload to AmapGnssNavigation, code 2 passes arg1 as the status, and any other code is dropped.
 */
package com.amap.location.signal.gnss.navigation;

import com.amap.location.support.bean.gnss.AmapGnssNavigation;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapGnssNavigationListener;

public class GnssNavigationWrapper extends ListenerWrapper {

    public GnssNavigationWrapper(AmapGnssNavigationListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {

        // A null payload is not filtered here and reaches the listener as a null event.
        if (what == 1) {
            ((AmapGnssNavigationListener) getListener()).onGnssNavigationMessageReceived((AmapGnssNavigation) obj);
        } else if(what == 2) {
            ((AmapGnssNavigationListener) getListener()).onStatusChanged(arg1);
        }
    }
}
