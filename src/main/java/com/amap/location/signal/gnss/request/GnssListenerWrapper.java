/*
 * Adapts an AmapLocationListener to the message codes that ProviderDispatcher sends. Codes 2, 3
 * and 4 forward status, enabled and disabled events. Code 1 delivers a location after mock
 * filtering and, for slower listeners, throttling by time and distance. The throttle state lives
 * in two fields, which change only when the throttled path delivers a location.
 */
package com.amap.location.signal.gnss.request;

import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapLocationListener;

public class GnssListenerWrapper extends ListenerWrapper {
    public GnssListenerWrapper(AmapLocationListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    /**
     * Elapsed-realtime stamp of the last location delivered through the throttled path; it starts
     * at 0.
     */
    public long lastLocationTime;
    public AmapLocation lastLocation;

    /**
     * 定位回调
     */
    @Override
    public void handleMessage(int msgType, int arg1, int arg2, Object object) {
        switch (msgType) {
            case 2:
                ((AmapLocationListener) getListener()).onStatusChanged((String) object, arg1);
                break;
            case 3:
                ((AmapLocationListener) getListener()).onProviderEnabled((String) object);
                break;
            case 4:
                ((AmapLocationListener) getListener()).onProviderDisabled((String) object);
                break;
            case 1:
                if (null == object) {
                    break;
                }
                AmapLocation location = (AmapLocation) object;
                // When the listener filters mocks, any location with a positive diagnosis type is
                // dropped.
                if (((AmapLocationListener) getListener()).isFilterMock()
                        && location.getDiagnosisType() > 0) {
                    break;
                }

                // A listener asking for a minTime of at most 1000 and a minDistance of at most 1
                // gets every location. The last-location fields are never updated for such a
                // listener.
                if (((AmapLocationListener) getListener()).getMinTime() <= 1000
                        && ((AmapLocationListener) getListener()).getMinDistance() <= 1) {
                    ((AmapLocationListener) getListener()).onLocationChanged(location);
                } else {
                    long ts = AmapContext.getPlatformStatus().getElapsedRealtime() - lastLocationTime;
                    // Either condition is enough. With minTime 5000 and minDistance 50, a fix at
                    // distance 60 after 2000 passes, and so does a fix at distance 10 after 6000.
                    if (location.distanceTo(lastLocation) > ((AmapLocationListener) getListener()).getMinDistance()
                            || ts > ((AmapLocationListener) getListener()).getMinTime()) {
                        lastLocationTime = AmapContext.getPlatformStatus().getElapsedRealtime();
                        lastLocation = location;
                        ((AmapLocationListener) getListener()).onLocationChanged(location);
                    }
                }
                break;
        }
    }
}
