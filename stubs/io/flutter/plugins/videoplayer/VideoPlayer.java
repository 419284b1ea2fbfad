// Stand-in for the outside video_player plugin's player (it can't be had here): one ExoPlayer.
package io.flutter.plugins.videoplayer;

import androidx.media3.exoplayer.ExoPlayer;

public final class VideoPlayer {
  private final ExoPlayer exoPlayer;

  VideoPlayer(ExoPlayer exoPlayer) {
    this.exoPlayer = exoPlayer;
  }

  public ExoPlayer getExoPlayer() {
    return exoPlayer;
  }
}
