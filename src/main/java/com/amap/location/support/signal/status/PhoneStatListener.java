package com.amap.location.support.signal.status;

import org.json.JSONObject;

public interface PhoneStatListener {

    /**
     * Mask of the changes wanted: 1 location switch or mode, 256 Bluetooth state.
     */
    long getAction();

    void onChange(long action, JSONObject data);
}
