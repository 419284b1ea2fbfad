/*
 * Answers a single Flutter method-channel call, "exitHistory", with a map describing the device
 * and this app's recent process exits. The constructor registers a handler that delegates to
 * snapshot. snapshot gathers build facts and memory limits. On Android 11 (API 30, R) and later,
 * it adds up to eight ApplicationExitInfo records, each turned into a map, with reasonName
 * converting the reason code to a string. A RuntimeException while building the map becomes a
 * channel error, and dispose detaches the handler.
 */
package io.openim.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports device details and Android process-exit records over a Flutter method channel.
 */
public final class ProcessExitBridge {

  /**
   * Kept so dispose can clear the handler on the same channel.
   */
  private final MethodChannel channel;

  public ProcessExitBridge(Context context, BinaryMessenger messenger) {
    // The handler outlives the constructor, so it holds only the application context rather than
    // the caller's context.
    final Context appContext = context.getApplicationContext();
    // Calls are handled on a background task queue rather than the platform thread.
    channel = new MethodChannel(
        messenger, "openim/process_diagnostics", StandardMethodCodec.INSTANCE,
        messenger.makeBackgroundTaskQueue());
    channel.setMethodCallHandler((call, result) -> {
      // Any other method name gets notImplemented, which the Dart side sees as a missing-plugin
      // error.
      if (!"exitHistory".equals(call.method)) {
        result.notImplemented();
        return;
      }
      try {
        result.success(snapshot(appContext));
      } catch (RuntimeException e) {
        // Only the exception's simple class name is sent, for example "IllegalStateException" when
        // no ActivityManager is available.
        result.error("exit_history_unavailable", e.getClass().getSimpleName(), null);
      }
    });
  }

  private static Map<String, Object> snapshot(Context context) {
    // LinkedHashMap keeps keys in the order they are put.
    final Map<String, Object> values = new LinkedHashMap<>();
    values.put("schema", 1);
    values.put("pid", android.os.Process.myPid());
    values.put("sdkInt", Build.VERSION.SDK_INT);
    values.put("manufacturer", Build.MANUFACTURER);
    values.put("model", Build.MODEL);
    values.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
    values.put("process64Bit", android.os.Process.is64Bit());
    // Below API 30 this is false, "exits" stays an empty list and "lowMemoryKillReportSupported"
    // is absent.
    values.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);

    final ActivityManager manager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // The throw is caught by the handler and reported as exit_history_unavailable.
    if (manager == null) {
      throw new IllegalStateException("ActivityManager unavailable");
    }
    values.put("memoryClassMiB", manager.getMemoryClass());
    values.put("lowRamDevice", manager.isLowRamDevice());

    final List<Map<String, Object>> exits = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      values.put("lowMemoryKillReportSupported",
          ActivityManager.isLowMemoryKillReportSupported());
      final List<android.app.ApplicationExitInfo> records =
          manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
      for (android.app.ApplicationExitInfo record : records) {
        final Map<String, Object> output = new LinkedHashMap<>();
        output.put("timestampMs", record.getTimestamp());
        output.put("pid", record.getPid());
        // True only for the process named exactly as the package, so a secondary process such as
        // "pkg:remote" gives false.
        output.put("mainProcess", context.getPackageName().equals(record.getProcessName()));
        output.put("reason", record.getReason());
        // The raw code is sent alongside its name, so codes mapped to "unknown" remain usable.
        output.put("reasonName", reasonName(record.getReason()));
        output.put("status", record.getStatus());
        output.put("importance", record.getImportance());
        // ApplicationExitInfo expresses memory in KiB, not pages.
        output.put("rssKiB", record.getRss());
        output.put("pssKiB", record.getPss());
        exits.add(output);
      }
    }
    values.put("exits", exits);
    return values;
  }

  /**
   * Any code not listed here, such as one added in a later Android release, returns "unknown".
   */
  private static String reasonName(int reason) {
    switch (reason) {
      case android.app.ApplicationExitInfo.REASON_ANR:
        return "anr";
      case android.app.ApplicationExitInfo.REASON_CRASH:
        return "java_crash";
      case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
        return "native_crash";
      case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED:
        return "dependency_died";
      case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
        return "excessive_resource_usage";
      case android.app.ApplicationExitInfo.REASON_EXIT_SELF:
        return "exit_self";
      case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
        return "initialization_failure";
      case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
        return "low_memory";
      case android.app.ApplicationExitInfo.REASON_OTHER:
        return "other";
      case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE:
        return "permission_change";
      case android.app.ApplicationExitInfo.REASON_SIGNALED:
        return "signaled";
      case android.app.ApplicationExitInfo.REASON_USER_REQUESTED:
        return "user_requested";
      case android.app.ApplicationExitInfo.REASON_USER_STOPPED:
        return "user_stopped";
      default:
        return "unknown";
    }
  }

  public void dispose() {
    // After this, calls on the channel are no longer routed to snapshot.
    channel.setMethodCallHandler(null);
  }
}
