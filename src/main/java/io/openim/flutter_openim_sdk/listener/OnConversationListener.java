/*
 * Sync-state and conversation-list callbacks are sent through emitEventForSession. Each call reads
 * the runtime's generation at the moment the callback fires rather than capturing one at
 * construction, so a single instance keeps working across sessions. The three sync callbacks pass
 * null data, so their events have no data key.
 */
package io.openim.flutter_openim_sdk.listener;

import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;
import io.openim.flutter_openim_sdk.util.CommonUtil;

/**
 * Sends the core's sync and conversation callbacks as "conversationListener" events of the session
 * current when each arrives.
 */
public class OnConversationListener implements open_im_sdk_callback.OnConversationListener {
    private static void emit(String type, String data) {
        CommonUtil.emitEventForSession(
                "conversationListener", type, 0, null, data, NativeIMRuntime.get().sessionGeneration());
    }

    @Override
    public void onSyncServerStart() {
        emit("onSyncServerStart", null);
    }

    @Override
    public void onSyncServerFinish() {
        emit("onSyncServerFinish", null);
    }

    @Override
    public void onSyncServerFailed() {
        emit("onSyncServerFailed", null);
    }

    @Override
    public void onNewConversation(String conversationList) {
        emit("onNewConversation", conversationList);
    }

    @Override
    public void onConversationChanged(String conversationList) {
        emit("onConversationChanged", conversationList);
    }
}
