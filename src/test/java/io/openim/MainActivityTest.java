/*
 * Checks that a set-up MainActivity has a native handler on every bridge and plugin channel and
 * logs no plugin registration error. Destroying the activity must remove every bridge handler.
 */
package io.openim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: MainActivity registers every plugin, builds every bridge, and disposes them with its engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Only these bridge channels must lose their handlers on destroy; the plugin channels are
   * checked only for presence.
   */
  private static final List<String> BRIDGES = List.of("openim_native_im", "openim_android_telecom",
      "openim/media_audio", "openim/media_preview_encoder", "openim/media_video_probe", "openim/video_timing",
      "openim/location-address", "openim/process_diagnostics");
  private static final List<String> PLUGINS = List.of("openim/qlck", "flutter_openim_sdk",
      "99chat/qr_image_decoder", "flutter.io/videoPlayer", "chat99/video_compatibility");

  @Test
  public void startBuildsEveryChannelAndCleanUpDisposesTheBridges() {
    // Clearing the log first limits the error scan to this activity's setup.
    ShadowLog.clear();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
    for (String channel : BRIDGES) assertTrue(channel, dart.hasNativeHandler(channel));
    for (String channel : PLUGINS) assertTrue(channel, dart.hasNativeHandler(channel));
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      assertFalse(item.msg, item.msg.startsWith("Error registering plugin"));
    }

    controller.destroy();
    for (String channel : BRIDGES) assertFalse(channel, dart.hasNativeHandler(channel));
  }
}
