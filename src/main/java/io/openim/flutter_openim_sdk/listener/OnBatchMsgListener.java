/*
 * Forwards batches of new online and offline messages from the native SDK to the runtime, tagged
 * with the session generation given at construction. Null or empty batches are dropped. If
 * emitting throws, an error event with code -1 and the exception message is sent on
 * "advancedMsgListener" for the same generation.
 */
package io.openim.flutter_openim_sdk.listener;

import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;
import io.openim.flutter_openim_sdk.util.CommonUtil;

public class OnBatchMsgListener implements open_im_sdk_callback.OnBatchMsgListener {
    private final long generation;

    public OnBatchMsgListener(long generation) {
        this.generation = generation;
    }

    private void emitEach(String event, String data) {
        if (data == null || data.isEmpty()) return;
        try {
            NativeIMRuntime.get().emitRawBatch(event, data, generation);
        } catch (Exception e) {
            CommonUtil.emitEventForSession("advancedMsgListener", event, -1, e.getMessage(), null, generation);
        }
    }

    @Override
    public void onRecvNewMessages(String data) {
        emitEach("onRecvNewMessage", data);
    }

    @Override
    public void onRecvOfflineNewMessages(String data) {
        emitEach("onRecvOfflineNewMessage", data);
    }
}
