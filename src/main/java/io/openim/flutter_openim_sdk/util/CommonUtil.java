package io.openim.flutter_openim_sdk.util;

import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;

import java.util.HashMap;
import java.util.Map;

public final class CommonUtil {
    private CommonUtil() {}

    /**
     * Builds the {type, data, errCode, errMsg} event of a core callback and hands it to the runtime,
     * which drops it unless generation is still the current session's.
     */
    public static void emitEventForSession(
            String listener, String type, int errCode, String errMsg, Object data, long generation) {
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        if (data != null) event.put("data", data);
        // Error fields are sent only for a failure.
        if (errCode != 0 || errMsg != null) {
            event.put("errCode", errCode);
            event.put("errMsg", errMsg);
        }
        NativeIMRuntime.get().emit(listener, event, generation);
    }
}
