/*
 * Serves the "openim/qlck" Flutter channel by running each call on one background HandlerThread,
 * where it queries QlckGuard, then posting the reply to the main looper. "status" returns the
 * initialized flag and the last init code. "proxyNode" and "clientIp" return strings, empty when
 * not initialized, and "resolve" turns a host and port into an ip/port map or a "qlck" error.
 * Every call goes through the single worker thread, so calls are handled one at a time in arrival
 * order.
 */
package io.openim.qlck;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cf.msc.sdk.SecurityConnection;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class QlckChannel implements MethodChannel.MethodCallHandler {
    public static final String NAME = "openim/qlck";
    /**
     * Shared by every instance and started once at class load, and this class never quits it.
     */
    private static final HandlerThread WORK = new HandlerThread("qlck");
    static {
        WORK.start();
    }
    /**
     * Static initializers run in textual order, so the thread is already started here and
     * getLooper can return its looper. Placed above the static block, the looper would not yet
     * exist.
     */
    private static final Handler WORKER = new Handler(WORK.getLooper());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final MethodChannel channel;

    public QlckChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Moves the SDK queries off the thread that delivered the call.
        WORKER.post(() -> {
            boolean unhandled = false;
            String error = null;
            Object data = null;
            switch (call.method) {
                case "status":
                    HashMap<String, Object> status = new HashMap<>();
                    status.put("initialized", QlckGuard.isInitialized());
                    status.put("code", QlckGuard.lastCode());
                    data = status;
                    break;
                case "proxyNode":
                    data = QlckGuard.proxyNode();
                    break;
                case "clientIp":
                    data = QlckGuard.clientIp();
                    break;
                case "resolve":
                    String host = call.argument("host");
                    // A missing port is passed as 0.
                    Integer port = call.argument("port");
                    SecurityConnection ep = QlckGuard.resolve(
                        host, port == null ? 0 : port
                    );
                    // A null endpoint, a null or empty IP, or a null or negative port is reported
                    // as failure, including the null QlckGuard.resolve returns before
                    // initialization.
                    if (ep == null || ep.getServerIp() == null
                        || ep.getServerIp().isEmpty()
                        || ep.getServerPort() == null
                        || ep.getServerPort() < 0) {
                        error = "resolve failed";
                        break;
                    }
                    HashMap<String, Object> endpoint = new HashMap<>();
                    endpoint.put("ip", ep.getServerIp());
                    endpoint.put("port", ep.getServerPort());
                    data = endpoint;
                    break;
                default:
                    unhandled = true;
            }
            // Copies into effectively final locals, because the lambda below cannot capture
            // variables reassigned in the switch.
            boolean missing = unhandled;
            String fault = error;
            Object payload = data;
            // The result is answered back on the main thread.
            MAIN.post(() -> {
                if (missing) result.notImplemented();
                else if (fault != null) result.error("qlck", fault, null);
                else result.success(payload);
            });
        });
    }
}
