package com.amap.location.support.nl;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;

/**
 * Receives network locations with the scan fingerprint they were computed from. type tells the
 * locator which requester this is.
 */
public abstract class NetworkLocationListener {
    public final int type;

    public NetworkLocationListener(int type) {
        this.type = type;
    }

    public abstract void onLocationChanged(AmapLocationNetwork location, AmapFps fps);
}
