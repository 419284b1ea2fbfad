/*
 * Unpacks dispatcher messages for an AmapSatelliteStatusListener on its looper. Codes 1 and 2 call
 * onStarted and onStopped, code 3 passes arg1 as the time to first fix, and code 4 passes the
 * count in arg1 and the satellite list as payload.
 */
package com.amap.location.signal.gnss.satellite;

import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;

import java.util.List;

public class SatelliteStatusWrapper extends ListenerWrapper {

    public SatelliteStatusWrapper(AmapSatelliteStatusListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {

        if (what == 1) {
            ((AmapSatelliteStatusListener) getListener()).onStarted();
        } else if(what == 2) {
            ((AmapSatelliteStatusListener) getListener()).onStopped();
        } else if(what == 3) {
            ((AmapSatelliteStatusListener) getListener()).onFirstFix(arg1);
        } else if(what == 4) {
            // arg2 holds C/N0 times 100, so dividing by 100f restores it, e.g. 3527 becomes 35.27.
            // A null list skips the call entirely.
            if(obj != null) {
                ((AmapSatelliteStatusListener) getListener()).onSatelliteChanged(arg1, arg2 / 100f, (List) obj);
            }
        }
    }
}
