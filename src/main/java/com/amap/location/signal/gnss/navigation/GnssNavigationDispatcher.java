/*
 * Relays GNSS navigation messages to registered listeners without throttling or caching. Each
 * event is posted as message code 1 and each status change as code 2, for GnssNavigationWrapper to
 * deliver. The dispatcher registers itself with GnssProxy on the work looper when listeners exist
 * and unregisters once none remain.
 */
package com.amap.location.signal.gnss.navigation;

import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.AmapGnssNavigation;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapGnssNavigationListener;

public class GnssNavigationDispatcher extends Dispatcher implements AmapGnssNavigationListener {

    public ListenerWrapper createListenWrapper(AmapGnssNavigationListener listener, AmapLooper looper) {
        return new GnssNavigationWrapper(listener, looper);
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenWrapper((AmapGnssNavigationListener) listener, looper);
    }

    @Override
    public void onGnssNavigationMessageReceived(AmapGnssNavigation event) {
        callback(1, event);
    }

    @Override
    public void onListenChanged() {
        if(getSize() > 0 && !mHasStart) {
            // mHasStart holds the registration result, so if registering fails the next listener
            // change tries again.
            mHasStart = GnssProxy.getInstance().registerGnssNavigationMessageCallback(this, AmapContext.getWorkLooper());
        } else if(getSize() == 0 && mHasStart) {
            mHasStart = false;
            GnssProxy.getInstance().unregisterGnssNavigationMessageCallback(this);
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // The status int travels as the message argument; the wrapper reads it from arg1.
        callback(2, status);
    }
}
