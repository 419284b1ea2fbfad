package io.openim.flutter_openim_sdk.util;

import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;

import java.util.HashMap;
import java.util.Map;

public final class CommonUtil {
    private CommonUtil() {}

    /**
     * Builds the {type, data, errCode, errMsg} event of a core callback and posts it to the runtime,
     * which drops it unless generation is still the current session's when it runs.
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
        // Posted like the connection events, so every listener's events reach Dart on the main
        // thread in the order the core raised them.
        NativeIMRuntime runtime = NativeIMRuntime.get();
        runtime.post(() -> runtime.emit(listener, event, generation));
    }
}
