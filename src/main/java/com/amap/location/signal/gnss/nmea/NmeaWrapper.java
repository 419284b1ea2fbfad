/*
 * Rebuilds the timestamp from arg1 and arg2 and hands the NMEA sentence to the wrapped
 * AmapNmeaListener on its looper; only code 1 is handled.
 */
package com.amap.location.signal.gnss.nmea;

import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapNmeaListener;
import com.amap.location.support.util.DataTypeUtils;

public class NmeaWrapper extends ListenerWrapper {

    public NmeaWrapper(AmapNmeaListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {
        if (what == 1) {
            long timestamp = DataTypeUtils.getLong(arg1, arg2);
            // A null sentence is dropped rather than delivered, though the timestamp is still
            // computed.
            if(obj != null) {
                ((AmapNmeaListener) getListener()).onNmeaReceived(timestamp, (String) obj);
            }
        }
    }
}
