/*
 * Holds the SDK's one-time initialization and wraps its queries under one lock. start stores the
 * Application and tries init, and proxyNode retries it, no sooner than three seconds after a
 * failure. The status reads, resolve and clientIp only read the current state. Until init returns
 * 0, queries return null or an empty string.
 */
package io.openim.qlck;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import com.cf.msc.sdk.AppVest;
import com.cf.msc.sdk.SecurityConnection;

public final class QlckGuard {
    private static final String TAG = "Qlck";
    private static final long RETRY_DELAY_MS = 3_000L;

    private static final Object LOCK = new Object();

    private static Application application;
    private static boolean initialized;
    /**
     * Stays -1 until the first init attempt, then holds the code the SDK returned.
     */
    private static int lastCode = -1;
    /**
     * Holds the elapsedRealtime value before which no retry is made; its initial 0 allows the
     * first attempt at once.
     */
    private static long retryAfter;

    private QlckGuard() {
    }

    public static int start(Application source) {
        synchronized (LOCK) {
            application = source;
            initializeIfDue();
            return lastCode;
        }
    }

    private static void initializeIfDue() {
        // Does nothing once initialized, before start supplies an Application, or during the retry
        // delay.
        if (initialized || application == null
            || SystemClock.elapsedRealtime() < retryAfter) return;

        int code = AppVest.init(
            application,
            "YOUR_APPVEST_APP_ID",
            "YOUR_APPVEST_KEY"
        );
        // Only code 0 counts as success.
        initialized = code == 0;
        lastCode = code;
        if (!initialized) {
            retryAfter = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
            Log.e(TAG, "init failed: " + code);
        }
    }

    public static boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    public static int lastCode() {
        synchronized (LOCK) {
            return lastCode;
        }
    }

    public static SecurityConnection resolve(String host, int port) {
        synchronized (LOCK) {
            if (!initialized) return null;
            // A null host is passed as an empty string.
            return AppVest.getServerIPAndPort(host == null ? "" : host, port);
        }
    }

    public static String proxyNode() {
        synchronized (LOCK) {
            initializeIfDue();
            if (!initialized) return "";
            String node = AppVest.getProxyServerIP();
            // A null node becomes an empty string, and any other value is trimmed.
            return node == null ? "" : node.trim();
        }
    }

    public static String clientIp() {
        synchronized (LOCK) {
            if (!initialized) return "";
            String value = AppVest.getClientIP();
            return value == null ? "" : value;
        }
    }
}
