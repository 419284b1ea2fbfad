// Stand-in for the outside video_player plugin's player (it can't be had here): one ExoPlayer made
// through DecoderCompatibility, drawing into a texture's surface that follows the video size.
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import io.flutter.plugins.videoplayer.texture.ImageReaderFrameCorrection;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public final class VideoPlayer {
  private final ExoPlayer exoPlayer;
  private final TextureRegistry.SurfaceProducer surfaceProducer;

  VideoPlayer(Context context, TextureRegistry.SurfaceProducer surfaceProducer, String uri,
      Map<String, String> httpHeaders) {
    this.surfaceProducer = surfaceProducer;
    Map<String, String> headers = new HashMap<>(httpHeaders);
    // The app's own flag: taken out so it never goes out with the request. A local live stream
    // is played with software video decoding from the start.
    boolean localLive = LocalPlaybackHeader.consume(headers);
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(headers);
    ExoPlayer.Builder builder = DecoderCompatibility.builder(context, localLive)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context, http)));
    exoPlayer = DecoderCompatibility.build(builder);
    ImageReaderFrameCorrection correction = new ImageReaderFrameCorrection(surfaceProducer, exoPlayer);
    exoPlayer.addListener(new Player.Listener() {
      @Override
      public void onVideoSizeChanged(VideoSize videoSize) {
        correction.apply(videoSize);
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        DecoderCompatibility.recover(exoPlayer, error);
      }
    });
    exoPlayer.setVideoSurface(surfaceProducer.getSurface());
    exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(uri)));
    exoPlayer.prepare();
  }

  public ExoPlayer getExoPlayer() {
    return exoPlayer;
  }

  void dispose() {
    DecoderCompatibility.release(exoPlayer);
    exoPlayer.release();
    surfaceProducer.release();
  }
}
