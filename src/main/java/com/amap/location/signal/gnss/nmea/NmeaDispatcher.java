/*
 * Fans NMEA sentences out to registered listeners and remembers the most recent GGA sentence with
 * its timestamp. Each sentence is forwarded as message code 1: the long timestamp is split into
 * two ints for arg1 and arg2, the sentence is the payload, and NmeaWrapper joins the two ints back
 * into the timestamp. Registration with GnssProxy follows the listener count, starting while
 * listeners exist and stopping when none remain.
 */
package com.amap.location.signal.gnss.nmea;

import com.amap.location.signal.provider.GnssProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.gnss.AmapNmeaListener;
import com.amap.location.support.util.DataTypeUtils;
import com.amap.location.support.util.TextUtils;

public class NmeaDispatcher extends Dispatcher implements AmapNmeaListener {

    public String tag = "nmeamgr";

    //最近一个GGA
    public String lastGgaSentence;
    public long lastGgaTime = 0;

    public ListenerWrapper createListenWrapper(AmapNmeaListener listener, AmapLooper looper) {
        return new NmeaWrapper(listener, looper);
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenWrapper((AmapNmeaListener) listener, looper);
    }

    @Override
    public void onListenChanged() {
        if(getSize() > 0 && !mHasStart) {
            mHasStart = GnssProxy.getInstance().addNmeaListener(this, AmapContext.getWorkLooper());
        } else if(getSize() == 0 && mHasStart) {
            mHasStart = false;
            GnssProxy.getInstance().removeNmeaListener(this);
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        // Any non-empty sentence containing "GGA" anywhere counts, whatever its talker prefix.
        // Every sentence, GGA or not, is still forwarded below.
        if(!TextUtils.isEmpty(nmea) && nmea.contains("GGA")) {
            lastGgaSentence = nmea;
            lastGgaTime = timestamp;
        }
        // The message carries only two ints besides the payload, so the 64-bit timestamp is split
        // here and rebuilt with DataTypeUtils.getLong in NmeaWrapper.
        int[] data = DataTypeUtils.parseInt(timestamp);
        callback(1, data[0], data[1], nmea);
    }

}
