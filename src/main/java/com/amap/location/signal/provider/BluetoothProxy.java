/*
 * Exposes the Bluetooth manager interface through one shared instance whose methods all forward to
 * a platform Bluetooth manager. That manager is fetched from the signal provider in AmapContext
 * the first time any method calls getProvider, not when this class loads, so the signal provider
 * only has to be in place before the first real call. Every method passes its arguments through
 * unchanged and returns the delegate's result as is.
 */
package com.amap.location.signal.provider;

import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.bluetooth.AmapBluetoothListener;
import com.amap.location.support.signal.bluetooth.AmapIBeaconListener;
import com.amap.location.support.signal.bluetooth.IBluetoothManager;

import java.util.List;

public class BluetoothProxy extends LazyProvider implements IBluetoothManager {

    /**
     * Built during class initialization; the delegate behind it does not exist until the first
     * forwarded call.
     */
    public static final BluetoothProxy instance = new BluetoothProxy();

    public static BluetoothProxy getInstance() {
        return instance;
    }

    @Override
    public Object createProvider() {
        return createBluetoothProvider();
    }

    /**
     * Goes to AmapContext on every call; only getProvider keeps the result, so calling this
     * directly bypasses that cache.
     */
    public IBluetoothManager createBluetoothProvider() {
        return AmapContext.getSignalProvider().createBluetoothProvider();
    }

    @Override
    public boolean addBluetoothChangedListener(AmapBluetoothListener listener, AmapLooper looper) {
        return ((IBluetoothManager) getProvider()).addBluetoothChangedListener(listener, looper);
    }

    @Override
    public List getIBeaconNow(int protocol) {
        return ((IBluetoothManager) getProvider()).getIBeaconNow(protocol);
    }

    @Override
    public boolean hasBluetoothPermission() {
        return ((IBluetoothManager) getProvider()).hasBluetoothPermission();
    }

    @Override
    public boolean isBluetoothEnable() {
        return ((IBluetoothManager) getProvider()).isBluetoothEnable();
    }

    @Override
    public boolean isBluetoothOn() {
        return ((IBluetoothManager) getProvider()).isBluetoothOn();
    }

    @Override
    public boolean removeBluetoothChangedListener(AmapBluetoothListener listener) {
        return ((IBluetoothManager) getProvider()).removeBluetoothChangedListener(listener);
    }

    @Override
    public boolean removeIBeaconUpdate(AmapIBeaconListener listener) {
        return ((IBluetoothManager) getProvider()).removeIBeaconUpdate(listener);
    }

    @Override
    public boolean requestIBeaconUpdate(AmapIBeaconListener listener, AmapLooper looper) {
        return ((IBluetoothManager) getProvider()).requestIBeaconUpdate(listener, looper);
    }

}
