/*
 * Fans Bluetooth scan results from the shared BluetoothProxy out to registered Bluetooth
 * listeners, and runs a second, nested registry for iBeacon listeners. Each registry holds one
 * registration with the proxy on behalf of all its listeners. That registration is recomputed
 * whenever its listener set changes: for Bluetooth, from the OR of the listeners' type bits, and
 * for iBeacons, from the smallest interval any listener asks for. A phone-status watcher is active
 * only while iBeacon listeners exist. When it reports a change, it forces the iBeacon registration
 * to be renewed with the proxy.
 */
package com.amap.location.signal.bluetooth;

import com.amap.location.signal.provider.BluetoothProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.bluetooth.AmapBluetoothListener;
import com.amap.location.support.signal.bluetooth.AmapIBeaconListener;
import com.amap.location.support.signal.bluetooth.IBluetoothManager;
import com.amap.location.support.signal.status.PhoneStatListener;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BluetoothDispatcher extends Dispatcher implements AmapBluetoothListener, IBluetoothManager {
    /**
     * OR of the type bits of every registered Bluetooth listener, recomputed in onListenChanged.
     * Zero means no listener wants any type.
     */
    public int bluetoothType;
    /**
     * Type seen on the previous onListenChanged. A difference from the new value triggers
     * registering again with the proxy.
     */
    public int lastBluetoothType;

    public final PhoneStatWatcher phoneStatWatcher;
    public final IBeaconDispatcher iBeaconDispatcher;

    public BluetoothDispatcher() {
        bluetoothType = 0;
        lastBluetoothType = 0;
        iBeaconDispatcher = new IBeaconDispatcher();
        phoneStatWatcher = new PhoneStatWatcher();
    }

    @Override
    public boolean addBluetoothChangedListener(AmapBluetoothListener listener, AmapLooper looper) {
        return addListener(listener, looper);
    }

    @Override
    public int getBluetoothType() {
        return bluetoothType;
    }

    @Override
    public void onBluetoothChanged(int bluetoothType, List bluetoothList) {
        // Results from the proxy go to every wrapper as code 1, with the scan type in data1. Each
        // BluetoothListenerWrapper then drops the types its listener did not ask for.
        callback(1, bluetoothType, 0, bluetoothList);
    }

    @Override
    public void onListenChanged() {
        bluetoothType = computeBluetoothType();
        // Registers when some type is wanted and either no registration is held or the wanted bits
        // changed. For example, listeners of types 1 and 2 give 3, which differs from a previous
        // 1, so the proxy is asked again.
        if (bluetoothType > 0 && (!mHasStart || bluetoothType != lastBluetoothType)) {
            mHasStart = BluetoothProxy.getInstance().addBluetoothChangedListener(this, AmapContext.getWorkLooper());
        }
        // With no wanted type, the proxy registration is dropped and the started flag is cleared
        // so a later listener registers afresh.
        if (bluetoothType == 0) {
            mHasStart = false;
            BluetoothProxy.getInstance().removeBluetoothChangedListener(this);
        }
        lastBluetoothType = bluetoothType;
        // Every change to the Bluetooth listener set also refreshes the iBeacon registration, with
        // the watcher update enabled.
        iBeaconDispatcher.onListenChanged();
    }

    @Override
    public boolean removeBluetoothChangedListener(AmapBluetoothListener listener) {
        return removeListener(listener);
    }

    @Override
    public boolean requestIBeaconUpdate(AmapIBeaconListener amapIBeaconListener, AmapLooper looper) {
        return iBeaconDispatcher.addBeaconListener(amapIBeaconListener, looper);
    }

    @Override
    public boolean removeIBeaconUpdate(AmapIBeaconListener amapIBeaconListener) {
        return iBeaconDispatcher.removeBeaconListener(amapIBeaconListener);
    }

    @Override
    public List getIBeaconNow(int validity) {
        return BluetoothProxy.getInstance().getIBeaconNow(validity);
    }

    @Override
    public boolean hasBluetoothPermission() {
        return BluetoothProxy.getInstance().hasBluetoothPermission();
    }

    @Override
    public boolean isBluetoothEnable() {
        return BluetoothProxy.getInstance().isBluetoothEnable();
    }

    @Override
    public boolean isBluetoothOn() {
        return BluetoothProxy.getInstance().isBluetoothOn();
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createBluetoothWrapper((AmapBluetoothListener) listener, looper);
    }

    public ListenerWrapper createBluetoothWrapper(AmapBluetoothListener listener, AmapLooper looper) {
        return new BluetoothListenerWrapper(listener, looper);
    }

    /**
     * Combines listener types by bitwise OR, so listeners of types 1 and 2 yield 3. An empty set
     * yields 0.
     */
    public final int computeBluetoothType() {
        int bluetoothType = 0;
        Set<AmapBluetoothListener> listeners = getListeners();
        Iterator<AmapBluetoothListener> it = listeners.iterator();
        while (it.hasNext()) {
            bluetoothType |= it.next().getBluetoothType();
        }
        return bluetoothType;
    }

    /**
     * Listens to phone status action 256 and is added to the phone-status source at most once. The
     * registered flag guards both adding and removing.
     */
    public class PhoneStatWatcher implements PhoneStatListener {

        public boolean registered;

        private PhoneStatWatcher() {
            registered = false;
        }

        public void startWatching() {
            //已经启动监听了，就不用重新再注册了
            if (registered) {
                return;
            }
            AmapContext.getSignalManager().getPhoneStat().addStatusListener(this, AmapContext.getWorkLooper());
            registered = true;
        }

        public void stopWatching() {
            if (!registered) {
                return;
            }
            AmapContext.getSignalManager().getPhoneStat().removeStatusListener(this);
            registered = false;
        }

        @Override
        public long getAction() {
            return 256L;
        }

        /**
         * Only code 256 is handled. It renews the iBeacon registration with false, so the proxy
         * registration is redone even if the interval is unchanged, and the watcher itself is left
         * in place.
         */
        @Override
        public void onChange(long code, JSONObject value) {
            if (code != 256L) {
                return;
            }

            ALLog.i("bluemgr", "bluetooth mode change");
            IBeaconDispatcher.updateScanningState(BluetoothDispatcher.this.iBeaconDispatcher, false);
        }
    }

    /**
     * Registry of iBeacon listeners that shares one proxy registration, made through
     * beaconListener. Its registered flag holds the proxy's answer to the last request.
     */
    public class IBeaconDispatcher extends Dispatcher {
        /**
         * Smallest interval among the iBeacon listeners at the last registration. It is
         * Long.MAX_VALUE while nothing is registered.
         */
        public long minInterval;
        public boolean registered;

        public AmapIBeaconListener beaconListener;

        private IBeaconDispatcher() {
            minInterval = Long.MAX_VALUE;
            registered = false;

            // Single listener registered with the proxy for type 2. It reports the shared minimum
            // interval and relays each result to the iBeacon wrappers as code 1.
            beaconListener = new AmapIBeaconListener() {
                @Override
                public int getBluetoothType() {
                    return 2;
                }

                @Override
                public long getInterval() {
                    return IBeaconDispatcher.getMinInterval(IBeaconDispatcher.this);
                }

                @Override
                public void onBluetoothChanged(int btType, List bluetoothCells) {
                    IBeaconDispatcher.this.callback(1, btType, 0, bluetoothCells);
                }
            };
        }

        public boolean addBeaconListener(AmapIBeaconListener listener, AmapLooper looper) {
            return addListener(listener, looper);
        }

        public boolean removeBeaconListener(AmapIBeaconListener listener) {
            return removeListener(listener);
        }

        @Override
        public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
            return createWrapper((AmapIBeaconListener) listener, looper);
        }

        public static void updateScanningState(IBeaconDispatcher dispatcher, boolean refreshWatcher) {
            dispatcher.refreshRegistration(refreshWatcher);
        }

        @Override
        public void onListenChanged() {
            refreshRegistration(true);
        }

        /**
         * With refreshPermissionWatcher true, the call comes from a listener-set change and also
         * starts or stops the phone-status watcher. With false, the call comes from the watcher
         * and always re-registers when listeners exist.
         */
        public final void refreshRegistration(boolean refreshPermissionWatcher) {
            int count = getSize();
            if (count <= 0) {
                // With no listeners, the proxy registration is removed if one is held, or
                // unconditionally on a watcher call. The interval is then reset, and the watcher
                // stops only on a listener-set change.
                if ((!refreshPermissionWatcher) || (registered)) {
                    BluetoothProxy.getInstance().removeIBeaconUpdate(beaconListener);
                    minInterval = Long.MAX_VALUE;
                    if (refreshPermissionWatcher) {
                        BluetoothDispatcher.getPhoneStatWatcher(BluetoothDispatcher.this).stopWatching();
                    }
                }
                registered = false;
                return;
            }

            long minInterval = Long.MAX_VALUE;
            Set<AmapIBeaconListener> listeners = this.getListeners();
            Iterator<AmapIBeaconListener> it = listeners.iterator();
            while (it.hasNext()) {
                // Takes the smallest requested interval. For example, listeners asking for 1000 ms
                // and 5000 ms give 1000.
                minInterval = Math.min(minInterval, it.next().getInterval());
            }

            // Skips work on a listener-set change when already registered at the same minimum
            // interval.
            if (refreshPermissionWatcher && registered && minInterval == this.minInterval) {
                return;
            }

            this.minInterval = minInterval;
            // Removes the old registration before requesting a new one, so the proxy holds
            // beaconListener only once and with the new interval.
            BluetoothProxy.getInstance().removeIBeaconUpdate(beaconListener);
            this.registered = BluetoothProxy.getInstance().requestIBeaconUpdate(beaconListener, AmapContext.getWorkLooper());

            if (refreshPermissionWatcher) {
                BluetoothDispatcher.getPhoneStatWatcher(BluetoothDispatcher.this).startWatching();
            }
        }

        /**
         * Read by beaconListener.getInterval, so the proxy sees the minimum computed at the last
         * refresh.
         */
        public static long getMinInterval(IBeaconDispatcher dispatcher) {
            return dispatcher.minInterval;
        }

        public ListenerWrapper createWrapper(AmapIBeaconListener listener, AmapLooper looper) {
            return new IBeaconListenerWrapper(listener, looper);
        }
    }

    public static PhoneStatWatcher getPhoneStatWatcher(BluetoothDispatcher dispatcher) {
        return dispatcher.phoneStatWatcher;
    }

    public static IBeaconDispatcher getIBeaconDispatcher(BluetoothDispatcher dispatcher) {
        return dispatcher.iBeaconDispatcher;
    }
}
