package com.amap.location.support.signal.status;

import com.amap.location.support.handler.AmapLooper;

public interface IPhoneStatManager {

    /**
     * Adding a listener that is already added updates its watch to its current action mask.
     */
    boolean addStatusListener(PhoneStatListener listener, AmapLooper looper);

    boolean removeStatusListener(PhoneStatListener listener);

    boolean isActiveNetworkMetered();

    boolean hasLocationPermission();

    boolean hasStoragePermission();

    boolean hasReadPhoneStatePermission();

    boolean hasCoarseLocationPermission();

    boolean hasFineLocationPermission();

    boolean isLocationOn();

    /**
     * Location is granted only approximately.
     */
    boolean isLocationDim();

    boolean isAirplaneModeOn();

    boolean isScreenOn();

    int getProcessImportance();
}
