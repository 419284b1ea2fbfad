/*
 * Process-wide entry point for phone status. Every IPhoneStatManager call casts the object from
 * the inherited getProvider to that interface and forwards to it, passing arguments and results
 * through unchanged. createProvider supplies that object from the signal provider registered in
 * AmapContext.
 */
package com.amap.location.signal.provider;

import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.status.PhoneStatListener;

/**
 * Singleton facade over the phone-status provider, which is built on the first forwarded call.
 */
public class PhoneStatProxy extends LazyProvider implements IPhoneStatManager {

    /**
     * Built eagerly with the class, so getInstance never returns null and every caller shares this
     * one proxy.
     */
    public static final PhoneStatProxy instance = new PhoneStatProxy();

    public static PhoneStatProxy getInstance() {
        return instance;
    }

    @Override
    public Object createProvider() {
        return AmapContext.getSignalProvider().createPhoneStatProvider();
    }

    @Override
    public boolean addStatusListener(PhoneStatListener listener, AmapLooper looper) {
        // Results are the provider's own, so false here means the provider refused the listener.
        return ((IPhoneStatManager) getProvider()).addStatusListener(listener, looper);
    }

    @Override
    public boolean removeStatusListener(PhoneStatListener listener) {
        return ((IPhoneStatManager) getProvider()).removeStatusListener(listener);
    }

    @Override
    public boolean isActiveNetworkMetered() {
        return ((IPhoneStatManager) getProvider()).isActiveNetworkMetered();
    }

    @Override
    public boolean hasLocationPermission() {
        return ((IPhoneStatManager) getProvider()).hasLocationPermission();
    }

    @Override
    public boolean hasStoragePermission() {
        return ((IPhoneStatManager) getProvider()).hasStoragePermission();
    }

    @Override
    public boolean hasReadPhoneStatePermission() {
        return ((IPhoneStatManager) getProvider()).hasReadPhoneStatePermission();
    }

    @Override
    public boolean hasCoarseLocationPermission() {
        return ((IPhoneStatManager) getProvider()).hasCoarseLocationPermission();
    }

    @Override
    public boolean hasFineLocationPermission() {
        return ((IPhoneStatManager) getProvider()).hasFineLocationPermission();
    }

    @Override
    public boolean isLocationOn() {
        return ((IPhoneStatManager) getProvider()).isLocationOn();
    }

    @Override
    public boolean isLocationDim() {
        return ((IPhoneStatManager) getProvider()).isLocationDim();
    }

    @Override
    public boolean isAirplaneModeOn() {
        return ((IPhoneStatManager) getProvider()).isAirplaneModeOn();
    }

    @Override
    public boolean isScreenOn() {
        return ((IPhoneStatManager) getProvider()).isScreenOn();
    }

    @Override
    public int getProcessImportance() {
        return ((IPhoneStatManager) getProvider()).getProcessImportance();
    }
}
