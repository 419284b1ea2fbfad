/*
 * Method-channel plugin for the IM core. On attach it gives the application context to the
 * process-wide NativeIMRuntime, installs conversation and user listeners on Open_im_sdk, opens the
 * "flutter_openim_sdk" channel and registers itself as the runtime's event sink. On detach it
 * removes the sink first and then the call handler. onMethodCall maps each Dart method to a
 * runtime call. Most methods are answered at once; login, cancelLogin and logout are answered
 * later through a Base callback that posts back via the runtime. Events travel the other way
 * through onEvent and onEventWithAcknowledgement.
 */
package io.openim.flutter_openim_sdk;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.openim.flutter_openim_sdk.listener.OnConversationListener;
import io.openim.flutter_openim_sdk.listener.OnUserListener;
import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;
import io.openim.flutter_openim_sdk.util.DiagnosticLog;

import java.util.Map;

import open_im_sdk.Open_im_sdk;
import open_im_sdk_callback.Base;

import org.json.JSONObject;

/**
 * Lets Dart drive the process-wide NativeIMRuntime over one channel, and sends every runtime event
 * to Dart as a call named after its listener.
 */
public class FlutterOpenimSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, NativeIMRuntime.EventSink {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        NativeIMRuntime runtime = NativeIMRuntime.get();
        // The runtime is a process singleton, and each attach hands it the application context
        // before the listeners and the channel are set up.
        runtime.attachApplication(binding.getApplicationContext());
        Open_im_sdk.setConversationListener(new OnConversationListener());
        Open_im_sdk.setUserListener(new OnUserListener());
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_openim_sdk");
        channel.setMethodCallHandler(this);
        // The channel exists by this point, so events the runtime sends through onEvent have a
        // channel to go to.
        runtime.attachFlutter(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        NativeIMRuntime.get().detachFlutter(this);
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        NativeIMRuntime runtime = NativeIMRuntime.get();
        String operationID = call.argument("operationID");
        // Every runtime call takes an operation id; when Dart sends none, the current millisecond
        // time as text is used.
        if (operationID == null) operationID = String.valueOf(System.currentTimeMillis());
        try {
            // login, cancelLogin and logout give their Result to reply and are answered when the
            // core calls back; every other case answers before the switch ends.
            switch (call.method) {
                case "initSDK":
                    result.success(runtime.initialize(operationID, config(call)));
                    break;
                case "initializeAtStartup":
                    result.success(runtime.initializeAtStartup(operationID, config(call)));
                    break;
                case "unInitSDK":
                    runtime.shutdown(operationID);
                    result.success(null);
                    break;
                case "login":
                    runtime.login(reply(call.method, result), operationID, call.argument("uid"), call.argument("token"));
                    break;
                case "getLoginStatus":
                    result.success(runtime.loginStatus(operationID));
                    break;
                case "cancelLogin":
                    runtime.cancelLogin(reply(call.method, result), operationID, call.argument("uid"));
                    break;
                case "logout":
                    runtime.logout(reply(call.method, result), operationID);
                    break;
                case "setMessageListenerID":
                    runtime.setMessageListenerID(call.argument("listenerID"));
                    result.success(null);
                    break;
                case "configureMessageBatches":
                    result.success(runtime.configureMessageBatches(this, call.argument("version"),
                            call.argument("accountEpoch"), call.argument("maxMessages"), call.argument("maxBytes")));
                    break;
                case "configureGroupEvents": {
                    Number version = call.argument("version");
                    // Dart integers arrive as Integer or Long depending on size, so the version is
                    // read as a Number and widened; a missing version is passed on as null.
                    runtime.configureGroupEvents(this, version == null ? null : version.longValue(),
                            call.argument("notifications"));
                    result.success(null);
                    break;
                }
                case "replaySync":
                    runtime.replaySync();
                    result.success(null);
                    break;
                default:
                    // Unknown method names get notImplemented, which Dart sees as a
                    // MissingPluginException.
                    result.notImplemented();
            }
        } catch (RuntimeException error) {
            // Only RuntimeExceptions thrown synchronously are caught here, each becoming a Dart
            // error with code "-1" and the message passed through DiagnosticLog.clean. Failures
            // reported later by the core go through reply instead.
            DiagnosticLog.error(call.method + " failed: " + error.getMessage());
            result.error("-1", DiagnosticLog.clean(error.getMessage()), null);
        }
    }

    /** The core takes its configuration as JSON text; Dart may send a map or the text itself. */
    private static String config(MethodCall call) {
        Object config = call.argument("config");
        // A Map becomes JSON text, for example {timeout=5} becomes {"timeout":5}. Anything else
        // goes through String.valueOf, so a missing config becomes the text "null".
        return config instanceof Map ? new JSONObject((Map<?, ?>) config).toString() : String.valueOf(config);
    }

    /** The core answers on its own threads; the answer reaches Dart on the main thread. */
    private static Base reply(String method, MethodChannel.Result result) {
        return new Base() {
            @Override
            public void onError(int errCode, String errMsg) {
                // Only the code is logged; the message reaches Dart unchanged.
                DiagnosticLog.error(method + " failed code=" + errCode);
                // The numeric code becomes the Dart error code as text, for example 1001 becomes
                // "1001".
                NativeIMRuntime.get().post(() -> result.error(String.valueOf(errCode), errMsg, null));
            }

            @Override
            public void onSuccess(String data) {
                NativeIMRuntime.get().post(() -> result.success(data));
            }
        };
    }

    @Override
    public void onEvent(String listener, Map<String, Object> event) {
        // The Dart method name is the listener name, and Dart's answer is not awaited.
        channel.invokeMethod(listener, event);
    }

    /** The group queue moves on once Dart has answered the call, whatever the answer. */
    @Override
    public void onEventWithAcknowledgement(String listener, Map<String, Object> event, Runnable acknowledge) {
        // acknowledge runs only once Dart answers the call, so the queue waits for as long as Dart
        // has not answered.
        channel.invokeMethod(listener, event, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                acknowledge.run();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                acknowledge.run();
            }

            @Override
            public void notImplemented() {
                acknowledge.run();
            }
        });
    }
}
