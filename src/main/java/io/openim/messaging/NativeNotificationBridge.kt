/*
 * Connects MainActivity and Dart over the "openim_native_im" method channel. Dart calls configure,
 * clear and cancel, which are forwarded to NativeMessageNotifications. Notification intents are
 * queued as small envelopes and sent back as "notificationAction" calls only after Dart sends
 * readyForActions. The queue is delivered oldest first, and dispose stops delivery and detaches
 * the handler.
 */
package io.openim.messaging

import android.content.Intent
import androidx.core.app.RemoteInput

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.openim.MainActivity

import org.json.JSONObject

class NativeNotificationBridge(
    private val activity: MainActivity,
    engine: FlutterEngine,
) {
    private val notifications = NativeMessageNotifications.get(activity)
    private val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "openim_native_im")
    private val pending = ArrayDeque<Map<String, Any?>>()
    private var listening = false

    init {
        channel.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "initialize" -> result.success(true)
                    "configure" -> {
                        // The argument map becomes a JSONObject, and configuring also tries to
                        // start IMService, which only happens while the runtime is foreground.
                        notifications.configure(JSONObject(call.arguments as Map<*, *>))
                        IMService.startIfAllowed(activity)
                        result.success(null)
                    }
                    // Dart now listens; queued action envelopes are delivered in order.
                    "readyForActions" -> {
                        listening = true
                        result.success(null)
                        // The reply is sent first, then every envelope queued so far is sent.
                        drain()
                    }
                    "clear" -> {
                        notifications.clear(call.argument<String>("sessionKey"))
                        result.success(null)
                    }
                    "cancel" -> {
                        notifications.cancel(call.argument<Number>("id")!!.toInt())
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Any failure becomes an error carrying only the exception class name; for
                // example, cancel without an id fails on the non-null assertion.
                result.error("native_notification_error", e.javaClass.simpleName, null)
            }
        }
        // The intent that launched the activity is queued at construction, before Dart can be
        // listening.
        onIntent(activity.intent)
    }

    /** Stores only an opaque, bounded native envelope until the explicit ready signal. */
    fun onIntent(intent: Intent?) {
        val payload = intent?.getStringExtra(NativeMessageNotifications.PAYLOAD) ?: return
        // Payloads over 8192 characters are dropped, and a full queue of 32 loses its oldest
        // envelope.
        if (payload.length > 8192) return
        if (pending.size >= 32) pending.removeFirst()
        pending.addLast(mapOf(
            "payload" to payload,
            "actionId" to intent.getStringExtra(NativeMessageNotifications.ACTION),
            "input" to RemoteInput.getResultsFromIntent(intent)
                ?.getCharSequence(NativeMessageNotifications.REPLY)?.toString(),
            "id" to intent.getIntExtra(NativeMessageNotifications.ID, 0),
        ))
        // Removing the payload extra makes a second pass over the same intent return early, so one
        // tap is not queued twice.
        intent.removeExtra(NativeMessageNotifications.PAYLOAD)
        drain()
    }

    private fun drain() {
        // Until readyForActions sets listening, envelopes stay queued.
        while (listening && pending.isNotEmpty()) {
            channel.invokeMethod("notificationAction", pending.removeFirst())
        }
    }

    fun dispose() {
        listening = false
        channel.setMethodCallHandler(null)
    }
}
