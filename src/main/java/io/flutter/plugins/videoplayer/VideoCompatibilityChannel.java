/*
 * Registers a method channel handler that accepts only a repair call with a numeric player id,
 * looks the id up in the shared videoPlayers array and replies with the boolean from
 * DecoderCompatibility.repair; close removes the handler.
 */
package io.flutter.plugins.videoplayer;

import android.util.LongSparseArray;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Method channel that lets Dart ask for a player to be reprepared with software video decoding.
 */
public final class VideoCompatibilityChannel {
  public final MethodChannel channel;

  public VideoCompatibilityChannel(
      BinaryMessenger binaryMessenger, LongSparseArray<VideoPlayer> videoPlayers) {
    channel = new MethodChannel(binaryMessenger, "chat99/video_compatibility");
    channel.setMethodCallHandler(
        (call, result) -> {
          if (!call.method.equals("repair")) {
            result.notImplemented();
            return;
          }
          Object playerId = call.arguments;
          // Any Number is accepted; longValue truncates fractions, so 3.7 looks up player 3.
          if (!(playerId instanceof Number)) {
            result.error("invalid_player", "A player identifier is required", null);
            return;
          }
          VideoPlayer player = videoPlayers.get(((Number) playerId).longValue());
          try {
            // Replies false, not an error, when no player has that id or repair declines, for
            // example for no video format, an encrypted format or no software decoder; a
            // RuntimeException while repreparing becomes repair_failed.
            result.success(player != null && DecoderCompatibility.repair(player.getExoPlayer()));
          } catch (RuntimeException error) {
            result.error("repair_failed", "Video recovery failed", null);
          }
        });
  }

  public void close() {
    channel.setMethodCallHandler(null);
  }
}
