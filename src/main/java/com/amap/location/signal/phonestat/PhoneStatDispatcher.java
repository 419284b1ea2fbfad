/*
 * Combines the change masks that each phone-status listener wants, subscribes to PhoneStatProxy
 * while that combined mask is non-zero, and relays each change to listeners as message code 1.
 * onListenChanged recomputes the mask on each listener change. It re-adds this object to the proxy
 * when the mask is non-zero and either not started or changed, and removes it when the mask drops
 * to zero. The permission, network, location, screen and process queries go straight to
 * PhoneStatProxy with no caching, and addStatusListener and removeStatusListener route into the
 * Dispatcher's own listener set.
 */
package com.amap.location.signal.phonestat;

import com.amap.location.signal.provider.PhoneStatProxy;
import com.amap.location.support.AmapContext;
import com.amap.location.support.dispatch.Dispatcher;
import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.status.IPhoneStatManager;
import com.amap.location.support.signal.status.PhoneStatListener;
import com.amap.location.support.util.DataTypeUtils;

import java.util.Set;

import org.json.JSONObject;

public class PhoneStatDispatcher extends Dispatcher implements IPhoneStatManager, PhoneStatListener {

    /**
     * Mask from the previous onListenChanged, compared against the new one to spot a change.
     */
    public long previousAction = 0;
    /**
     * OR of all listeners' action bits as of the last listener change; getAction reports this
     * value.
     */
    public long currentAction = 0;

    public ListenerWrapper createListenWrapper(PhoneStatListener listener, AmapLooper looper) {
        return new PhoneStatWrapper(listener, looper);
    }

    @Override
    public ListenerWrapper newListenInstance(Object listener, AmapLooper looper) {
        return createListenWrapper((PhoneStatListener) listener, looper);
    }

    @Override
    public long getAction() {
        return currentAction;
    }

    @Override
    public void onChange(long action, JSONObject data) {
        // The long action is split into two ints for arg1 and arg2; PhoneStatWrapper rebuilds it
        // with DataTypeUtils.getLong and filters it by each listener's own mask.
        int[] ints = DataTypeUtils.parseInt(action);
        callback(1, ints[0], ints[1], data);
    }

    @Override
    public void onListenChanged() {
        currentAction = computeActionMask();
        // Example: listeners with masks 0b01 and 0b10 give 0b11. Removing the second leaves 0b01,
        // which differs from previousAction, so the add call runs again even though already
        // started. A non-zero mask that is unchanged while started does nothing.
        if(currentAction > 0 && (!mHasStart || currentAction != previousAction)) {
            mHasStart = PhoneStatProxy.getInstance().addStatusListener(this, AmapContext.getWorkLooper());
        } else if(currentAction == 0) {
            mHasStart = false;
            PhoneStatProxy.getInstance().removeStatusListener(this);
        }
        // Recorded after the branch so the next call compares against this mask.
        previousAction = currentAction;
    }

    @Override
    public boolean addStatusListener(PhoneStatListener listener, AmapLooper looper) {
        return addListener(listener, looper);
    }

    @Override
    public boolean removeStatusListener(PhoneStatListener listener) {
        return removeListener(listener);
    }

    @Override
    public boolean isActiveNetworkMetered() {
        return PhoneStatProxy.getInstance().isActiveNetworkMetered();
    }

    @Override
    public boolean hasLocationPermission() {
        return PhoneStatProxy.getInstance().hasLocationPermission();
    }

    @Override
    public boolean hasStoragePermission() {
        return PhoneStatProxy.getInstance().hasStoragePermission();
    }

    @Override
    public boolean hasReadPhoneStatePermission() {
        return PhoneStatProxy.getInstance().hasReadPhoneStatePermission();
    }

    @Override
    public boolean hasCoarseLocationPermission() {
        return PhoneStatProxy.getInstance().hasCoarseLocationPermission();
    }

    @Override
    public boolean hasFineLocationPermission() {
        return PhoneStatProxy.getInstance().hasFineLocationPermission();
    }

    @Override
    public boolean isLocationOn() {
        return PhoneStatProxy.getInstance().isLocationOn();
    }

    @Override
    public boolean isLocationDim() {
        return PhoneStatProxy.getInstance().isLocationDim();
    }

    @Override
    public boolean isAirplaneModeOn() {
        return PhoneStatProxy.getInstance().isAirplaneModeOn();
    }

    @Override
    public boolean isScreenOn() {
        return PhoneStatProxy.getInstance().isScreenOn();
    }

    @Override
    public int getProcessImportance() {
        return PhoneStatProxy.getInstance().getProcessImportance();
    }

    public final long computeActionMask(){
        // Starts at 0, so an empty listener set yields 0 and leads onListenChanged to remove the
        // subscription.
        long action = 0;
        Set<PhoneStatListener> listeners = getListeners();
        for(PhoneStatListener listener: listeners){
            action |= listener.getAction();
        }
        return action;
    }
}
