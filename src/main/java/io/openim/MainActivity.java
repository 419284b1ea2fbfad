/*
 * Hosts the Flutter UI and connects the native bridges to the engine. configureFlutterEngine
 * builds the bridges and keeps most of them in fields, onNewIntent forwards later launch intents
 * to the notification bridge, and cleanUpFlutterEngine disposes each kept bridge before the engine
 * is released. A new engine configuration replaces the fields with a fresh set of bridges.
 */
package io.openim;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.SafePluginRegistrant;
import io.openim.calling.TelecomCallBridge;
import io.openim.diagnostics.ProcessExitBridge;
import io.openim.keyboard.ChatKeyboardTargetBridge;
import io.openim.location.ChatLocationAddressBridge;
import io.openim.media.MediaAudioBridge;
import io.openim.media.preview.MediaPreviewEncoder;
import io.openim.media.video.MediaVideoProbe;
import io.openim.media.video.timing.VideoTimingBridge;
import io.openim.messaging.NativeNotificationBridge;
import io.openim.qlck.QlckChannel;
import io.openim.qlck.QlckGuard;

/** The app's only activity: Flutter draws the screens; this builds the native side of each channel. */
public class MainActivity extends FlutterActivity {
  private NativeNotificationBridge notificationBridge;
  private TelecomCallBridge telecomCallBridge;
  private MediaAudioBridge mediaAudioBridge;
  private MediaPreviewEncoder mediaPreviewEncoder;
  private MediaVideoProbe mediaVideoProbe;
  private VideoTimingBridge videoTimingBridge;
  private ChatLocationAddressBridge locationAddressBridge;
  private ChatKeyboardTargetBridge keyboardTargetBridge;
  private ProcessExitBridge processExitBridge;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // The generated plugins are registered on this engine before any of the app's own channels are
    // set up.
    SafePluginRegistrant.registerWith(flutterEngine);
    // QlckChannel answers from QlckGuard, which must be started once first.
    QlckGuard.start(getApplication());
    // Every bridge below except the notification bridge talks over this one messenger; the
    // notification bridge takes the whole engine instead.
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    notificationBridge = new NativeNotificationBridge(this, flutterEngine);
    telecomCallBridge = new TelecomCallBridge(this, messenger);
    mediaAudioBridge = new MediaAudioBridge(this, messenger);
    mediaPreviewEncoder = new MediaPreviewEncoder(messenger);
    mediaVideoProbe = new MediaVideoProbe(messenger);
    videoTimingBridge = new VideoTimingBridge(messenger);
    locationAddressBridge = new ChatLocationAddressBridge(this, messenger);
    keyboardTargetBridge = new ChatKeyboardTargetBridge(this, messenger);
    processExitBridge = new ProcessExitBridge(this, messenger);
    // Created last, after QlckGuard.start above; no field keeps it, so cleanUpFlutterEngine has
    // nothing of it to dispose.
    new QlckChannel(messenger);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the one that first
    // launched the activity.
    setIntent(intent);
    // The notification bridge read here is the one set in configureFlutterEngine.
    notificationBridge.onIntent(intent);
  }

  @Override
  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    // The bridges are disposed before super.cleanUpFlutterEngine, while the engine and its
    // messenger are still in place.
    notificationBridge.dispose();
    telecomCallBridge.dispose();
    mediaAudioBridge.dispose();
    mediaPreviewEncoder.dispose();
    mediaVideoProbe.dispose();
    videoTimingBridge.dispose();
    locationAddressBridge.dispose();
    keyboardTargetBridge.dispose();
    processExitBridge.dispose();
    super.cleanUpFlutterEngine(flutterEngine);
  }
}
