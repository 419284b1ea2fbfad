/*
 * Reports device status to the rest of the library. Permissions, the location switch, airplane
 * mode, the screen, network metering and process importance are read from platform services on
 * each call, while location and Bluetooth changes are pushed to listeners. The listener set and
 * the watched action mask are shared state guarded by this object's monitor. Each add or remove
 * recomputes the mask and re-registers one broadcast receiver, whose callbacks compare against the
 * last seen state before posting to every listener on its own looper.
 */
package com.amap.location.signal.impl.status;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import com.amap.location.device.ContextHolder;
import com.amap.location.signal.impl.util.LooperListeners;
import com.amap.location.signal.impl.util.PermissionUtils;
import com.amap.location.signal.impl.util.SystemServices;
import com.amap.location.signal.impl.util.ThreadUtils;
import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.status.PhoneStatListener;

import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * Phone status over the platform services. While a listener asks for them, the system broadcasts
 * of the location switch and mode (action 1) and of the Bluetooth state (action 256) are received
 * on the work looper; a listener hears an action only when its state really changed and only if
 * its mask asks for it.
 */
public class PhoneStatProvider implements IPhoneStatManager {

    /**
     * Bits of a listener's action mask; combined masks are clipped to these two, so any other bit
     * never leads to a broadcast registration.
     */
    static final long ACTION_LOCATION = 1L;
    static final long ACTION_BLUETOOTH = 256L;

    private final LooperListeners<PhoneStatListener> listeners = new LooperListeners<PhoneStatListener>();
    /**
     * Union of the masks the receiver is registered for; 0 means it is not registered, which is
     * why rewatch unregisters only when this is nonzero.
     */
    private long watchedActions;
    /**
     * JSON text of the last reported location state, compared as a string so a broadcast that
     * changes nothing produces no callback.
     */
    private String lastLocationState;
    private int lastBluetoothState;

    /**
     * Both location broadcasts lead to the same state check, so a mode change and a provider
     * change that leave the same state are reported only once.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.MODE_CHANGED_ACTION.equals(action)
                    || LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                onLocationChanged();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra maps to ERROR, which counts as a change unless the last state
                // was ERROR as well.
                onBluetoothChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            }
        }
    };

    /**
     * Adding a listener again re-reads its mask, so the set of watched broadcasts follows it.
     */
    @Override
    public synchronized boolean addStatusListener(PhoneStatListener listener, AmapLooper looper) {
        // Without a context no broadcast could be registered, so the listener is refused and not
        // stored.
        if (listener == null || ContextHolder.getContext() == null) {
            return false;
        }
        listeners.put(listener, looper);
        rewatch();
        return true;
    }

    @Override
    public synchronized boolean removeStatusListener(PhoneStatListener listener) {
        // rewatch runs even when nothing was removed; it then returns early because the mask is
        // unchanged.
        boolean removed = listeners.remove(listener);
        rewatch();
        return removed;
    }

    /**
     * ORs all listener masks, e.g. masks 1 and 257 give 257, so both broadcasts are watched. An
     * unchanged mask returns at once; otherwise the receiver is unregistered and registered again
     * with a filter built from the new bits.
     */
    private void rewatch() {
        long actions = 0;
        for (PhoneStatListener listener : listeners.snapshot()) {
            actions |= listener.getAction();
        }
        actions &= ACTION_LOCATION | ACTION_BLUETOOTH;
        if (actions == watchedActions) {
            return;
        }
        if (watchedActions != 0) {
            try {
                // A failed unregister is only logged and does not stop the new registration below.
                SystemServices.unregisterReceiver(receiver);
            } catch (Exception e) {
                ALLog.d(e);
            }
        }
        watchedActions = actions;
        // No listener wants a known bit, so the receiver stays unregistered; the baselines are
        // read again on the next registration.
        if (actions == 0) {
            return;
        }
        // The states now in force are the baseline; only later changes are reported.
        lastLocationState = locationState().toString();
        lastBluetoothState = bluetoothState();
        IntentFilter filter = new IntentFilter();
        if ((actions & ACTION_LOCATION) != 0) {
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        if ((actions & ACTION_BLUETOOTH) != 0) {
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
        // Broadcasts arrive on the work looper, or on the main looper when that gives no Android
        // looper.
        SystemServices.registerReceiver(receiver, filter, new Handler(ThreadUtils.orMainLooper(
                ThreadUtils.getAndroidLooper(AmapContext.getWorkLooper()))));
    }

    /**
     * The state is read outside the lock because it calls platform services; only the
     * compare-and-store is locked, so racing broadcasts report one state once.
     */
    private void onLocationChanged() {
        JSONObject state = locationState();
        synchronized (this) {
            if (state.toString().equals(lastLocationState)) {
                return;
            }
            lastLocationState = state.toString();
        }
        // Listeners are posted to outside the lock, so dispatch never holds this monitor.
        notifyChange(ACTION_LOCATION, state);
    }

    private void onBluetoothChanged(int state) {
        synchronized (this) {
            if (state == lastBluetoothState) {
                return;
            }
            lastBluetoothState = state;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("state", state);
        } catch (Exception e) {
            ALLog.d(e);
        }
        notifyChange(ACTION_BLUETOOTH, data);
    }

    private void notifyChange(final long action, final JSONObject data) {
        listeners.post(new Consumer<PhoneStatListener>() {
            @Override
            public void accept(PhoneStatListener listener) {
                // Every bit of the action must be in the mask, e.g. mask 1 hears location but not
                // 256; the mask is read again at delivery.
                if ((listener.getAction() & action) == action) {
                    listener.onChange(action, data);
                }
            }
        });
    }

    /**
     * The location switch and which providers are on.
     */
    private JSONObject locationState() {
        // If a platform call throws, the keys put so far are kept, so the text differs from a full
        // baseline and counts as a change.
        JSONObject state = new JSONObject();
        try {
            LocationManager manager = SystemServices.getLocationManager();
            state.put("on", isLocationOn());
            state.put("gps", manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            state.put("network", manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception e) {
            ALLog.d(e);
        }
        return state;
    }

    /**
     * ERROR also stands for no Bluetooth service, no adapter or a failed read.
     */
    private static int bluetoothState() {
        BluetoothManager manager = (BluetoothManager) SystemServices.get(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        try {
            return adapter == null ? BluetoothAdapter.ERROR : adapter.getState();
        } catch (Exception e) {
            return BluetoothAdapter.ERROR;
        }
    }

    @Override
    public boolean isActiveNetworkMetered() {
        ConnectivityManager manager = (ConnectivityManager) SystemServices.get(Context.CONNECTIVITY_SERVICE);
        try {
            // Any platform failure counts as not metered.
            return manager != null && manager.isActiveNetworkMetered();
        } catch (Exception e) {
            ALLog.d(e);
            return false;
        }
    }

    @Override
    public boolean hasLocationPermission() {
        return hasFineLocationPermission() || hasCoarseLocationPermission();
    }

    @Override
    public boolean hasStoragePermission() {
        return PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                || PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public boolean hasReadPhoneStatePermission() {
        return PermissionUtils.hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public boolean hasCoarseLocationPermission() {
        return PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public boolean hasFineLocationPermission() {
        return PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean isLocationOn() {
        try {
            // From API 28 the LocationManager answers directly; earlier, any LOCATION_MODE but off
            // means on, and a missing setting counts as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager manager = SystemServices.getLocationManager();
                return manager != null && manager.isLocationEnabled();
            }
            Context context = ContextHolder.getContext();
            return context != null && Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            ALLog.d(e);
            return false;
        }
    }

    /**
     * Only approximate location is granted.
     */
    @Override
    public boolean isLocationDim() {
        // With no location grant, or with fine granted, this is false.
        return !hasFineLocationPermission() && hasCoarseLocationPermission();
    }

    @Override
    public boolean isAirplaneModeOn() {
        Context context = ContextHolder.getContext();
        // A missing setting reads as 0, meaning off; no context gives false.
        return context != null && Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public boolean isScreenOn() {
        PowerManager manager = (PowerManager) SystemServices.get(Context.POWER_SERVICE);
        return manager != null && manager.isInteractive();
    }

    /**
     * ActivityManager.RunningAppProcessInfo importance of this process.
     */
    @Override
    public int getProcessImportance() {
        // getMyMemoryState fills the record for the calling process, so no process list is
        // searched.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance;
    }
}
