/*
 * Exposes timing sessions to Flutter over the "openim/video_timing" channel. "start" returns a
 * session id, or -1 if one is already running, and "finish" with that id returns the collected
 * metrics map.
 */
package io.openim.media.video.timing;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class VideoTimingBridge {

  private final MethodChannel channel;

  public VideoTimingBridge(BinaryMessenger messenger) {
    channel = new MethodChannel(messenger, "openim/video_timing");
    channel.setMethodCallHandler(
        (call, result) -> {
          switch (call.method) {
            case "start":
              result.success(VideoTimingStats.start());
              break;
            case "finish":
              Number id = call.argument("id");
              // A missing id answers null, as does an id that does not match the active session.
              result.success(id == null ? null : VideoTimingStats.finish(id.longValue()));
              break;
            default:
              result.notImplemented();
          }
        });
  }

  /**
   * Removes this bridge's handler from the channel.
   */
  public void dispose() {
    channel.setMethodCallHandler(null);
  }
}
