/*
 * Forwards the core's new-message callbacks, online and offline, as "advancedMsgListener" events
 * whose data map holds the message text under the key "message". Each event is tagged with the
 * session generation fixed when this listener was built, and the runtime checks that tag when the
 * event is delivered.
 */
package io.openim.flutter_openim_sdk.listener;

import io.openim.flutter_openim_sdk.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class OnAdvancedMsgListener implements open_im_sdk_callback.OnAdvancedMsgListener {
    /**
     * Dart's identifier for the listener it registered; it can change while the session lasts.
     */
    private volatile String listenerID;
    /**
     * Captured once at construction and never changed, so a callback that fires after a newer
     * session has begun still carries the old value and fails the runtime's check.
     */
    private final long generation;

    public OnAdvancedMsgListener(String listenerID, long generation) {
        this.listenerID = listenerID;
        this.generation = generation;
    }

    public void setListenerID(String listenerID) {
        this.listenerID = listenerID;
    }

    private void emit(String type, String message) {
        Map<String, Object> data = new HashMap<>();
        data.put("message", message);
        // Passing errCode 0 with a null errMsg means emitEventForSession adds no error fields, so
        // the event is only {type, data}.
        CommonUtil.emitEventForSession("advancedMsgListener", type, 0, null, data, generation);
    }

    @Override
    public void onRecvNewMessage(String message) {
        emit("onRecvNewMessage", message);
    }

    @Override
    public void onRecvOfflineNewMessage(String message) {
        emit("onRecvOfflineNewMessage", message);
    }
}
