/*
 * Runs on a listener's looper and turns dispatcher messages back into AmapGnssMeasurementListener
 * calls. Code 1 carries an Object[] of measurement list and clock, code 2 carries a status in
 * arg1, and other codes are ignored.
 */
package com.amap.location.signal.gnss.measurement;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapGnssMeasurementListener;

import java.util.List;

public class GnssMeasurementWrapper extends ListenerWrapper {

    public GnssMeasurementWrapper(AmapGnssMeasurementListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {

        if (what == 1) {
            if(obj != null) {
                // A cast failure or an exception thrown by the listener is logged and swallowed,
                // so it does not escape the message handler.
                try {
                    Object[] objs = (Object[]) obj;
                    List measurements = (List) objs[0];
                    AmapGnssClock clock = (AmapGnssClock) objs[1];
                    ((AmapGnssMeasurementListener) getListener()).onGnssMeasurementsReceived(measurements, clock);
                } catch(Exception e) {
                    ALLog.d(e);
                }
            }
        } else if(what == 2) {
            ((AmapGnssMeasurementListener) getListener()).onStatusChanged(arg1);
        }
    }
}
