/*
 * Delivers a phone-status change to its wrapped listener only when the listener's action mask
 * covers every bit of the event's action.
 */
package com.amap.location.signal.phonestat;

import com.amap.location.support.dispatch.ListenerWrapper;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.signal.status.PhoneStatListener;
import com.amap.location.support.util.DataTypeUtils;

import org.json.JSONObject;

public class PhoneStatWrapper extends ListenerWrapper {

    public PhoneStatWrapper(PhoneStatListener listener, AmapLooper looper) {
        super(listener, looper);
    }

    @Override
    public void handleMessage(int what, int arg1, int arg2, Object obj) {

        if (what == 1) {
            long action = DataTypeUtils.getLong(arg1, arg2);
            JSONObject data = (JSONObject) obj;
            // Example: listener mask 0b0110 with action 0b0100 gives 0b0100, which is equal, so
            // the change is delivered. Action 0b1100 gives 0b0100, which is not equal, so it is
            // skipped. An action of 0 always passes.
            if ((((PhoneStatListener) getListener()).getAction() & action) == action) {
                ((PhoneStatListener) getListener()).onChange(action, data);
            }
        }
    }
}
