/*
 * Keeps a started service alive only while the process-wide NativeIMRuntime is initialized with a
 * non-empty account. Creation hands the application context to that runtime, and each start
 * command checks the runtime again and stops the service if it fails the check. Outside callers
 * start it through startIfAllowed, which acts only while the runtime reports foreground.
 */
package io.openim.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime

/**
 * Minimal owner service. Stops itself unless the runtime is initialized with an
 * account, and is never restarted by the system.
 */
class IMService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        NativeIMRuntime.get().attachApplication(applicationContext)
        Log.i(TAG, "created; existing process runtime retained")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val runtime = NativeIMRuntime.get()
        // stopSelf(startId) stops the service only if this is the most recent start request, so a
        // newer start that arrives in between keeps it running.
        if (!runtime.isInitialized || runtime.accountID().isEmpty()) stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.i(TAG, "stopped; no forced restart, SDK lifetime remains process-owned")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "NativeIMService"

        fun startIfAllowed(context: Context) {
            if (!NativeIMRuntime.get().isForeground) return
            try {
                context.startService(Intent(context, IMService::class.java))
            } catch (_: IllegalStateException) {
                Log.i(TAG, "Background service start not allowed")
            }
        }
    }
}
