package io.openim.flutter_openim_sdk.listener;

import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;
import io.openim.flutter_openim_sdk.util.CommonUtil;

/** Sends the core's self-info updates as "userListener" events of the current session. */
public class OnUserListener implements open_im_sdk_callback.OnUserListener {
    @Override
    public void onSelfInfoUpdated(String userInfo) {
        CommonUtil.emitEventForSession(
                "userListener", "onSelfInfoUpdated", 0, null, userInfo, NativeIMRuntime.get().sessionGeneration());
    }
}
