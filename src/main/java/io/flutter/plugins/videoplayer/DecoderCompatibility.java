package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Codec selector that can restrict video decoding to software decoders, and switches a player to
 * software video decoding after a video decoder failure.
 */
public final class DecoderCompatibility implements MediaCodecSelector {
  /**
   * Weak keys let a builder or player that is no longer referenced drop its entry. build() moves
   * each entry from builders to players.
   */
  public static final Map<ExoPlayer.Builder, DecoderCompatibility> builders = new WeakHashMap<>();
  public static final Map<ExoPlayer, DecoderCompatibility> players = new WeakHashMap<>();
  public final MediaCodecSelector delegate;
  /**
   * This is volatile so a switch made by useSoftware is seen by codec queries running on another
   * thread.
   */
  public volatile boolean softwareVideo;

  public DecoderCompatibility(MediaCodecSelector delegate, boolean softwareVideo) {
    this.delegate = delegate;
    this.softwareVideo = softwareVideo;
  }

  /** Creates a builder whose renderer and codec selector share one decoder policy. */
  public static ExoPlayer.Builder builder(Context context) {
    return builder(context, false);
  }

  /** @param softwareVideo whether video should use software decoders from the start */
  public static ExoPlayer.Builder builder(Context context, boolean softwareVideo) {
    DecoderCompatibility compatibility =
        new DecoderCompatibility(MediaCodecSelector.DEFAULT, softwareVideo);
    ExoPlayer.Builder builder =
        new ExoPlayer.Builder(
            context,
            new CompatibleRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(compatibility));
    // The same instance is the factory's codec selector, so flipping softwareVideo later changes
    // which decoders that factory's renderers are offered.
    builders.put(builder, compatibility);
    return builder;
  }

  /** Builds the player and attaches decoder diagnostics to it. */
  public static ExoPlayer build(ExoPlayer.Builder builder) {
    ExoPlayer exoPlayer = builder.build();
    exoPlayer.addAnalyticsListener(new VideoDecoderDiagnostics());
    // For a builder not made by builder(), remove returns null. recover and repair then return
    // false for that player.
    players.put(exoPlayer, builders.remove(builder));
    return exoPlayer;
  }

  @Override
  public List<MediaCodecInfo> getDecoderInfos(
      String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
      throws MediaCodecUtil.DecoderQueryException {
    List<MediaCodecInfo> decoders =
        delegate.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    // Audio and other non-video types always receive the delegate's full list.
    if (!softwareVideo || !mimeType.startsWith("video/")) {
      return decoders;
    }
    List<MediaCodecInfo> software = new ArrayList<>();
    for (MediaCodecInfo decoder : decoders) {
      if (decoder.softwareOnly) {
        software.add(decoder);
      }
    }
    // If no software decoder exists, the full list is returned instead of an empty one, so a
    // decoder can still be found.
    return software.isEmpty() ? decoders : software;
  }

  /**
   * Attempts to replace a failed video decoder with a software one, keeping the playback position,
   * playWhenReady state and live position policy.
   *
   * @return {@code true} if a software decoder was selected and playback was reprepared
   */
  public static boolean recover(ExoPlayer player, PlaybackException error) {
    DecoderCompatibility compatibility = players.get(player);
    return compatibility != null && compatibility.recoverPlayer(player, error);
  }

  /** Reprepares the player with software video decoding for its current video format. */
  public static boolean repair(ExoPlayer player) {
    DecoderCompatibility compatibility = players.get(player);
    return compatibility != null && compatibility.useSoftware(player, player.getVideoFormat());
  }

  public boolean recoverPlayer(ExoPlayer player, PlaybackException error) {
    // A player switches only once. After software decoding is on, further decoder failures are not
    // retried.
    if (softwareVideo || !isVideoDecoderFailure(error)) {
      return false;
    }
    // The cast holds because isVideoDecoderFailure returns true only for ExoPlaybackException.
    return useSoftware(player, ((ExoPlaybackException) error).rendererFormat);
  }

  public boolean useSoftware(ExoPlayer player, Format format) {
    String mimeType = format == null ? null : format.sampleMimeType;
    if (mimeType == null || !mimeType.startsWith("video/")) {
      return false;
    }
    // Encrypted formats are not switched to software decoding.
    if (format.drmInitData != null) {
      return false;
    }
    boolean softwareDecoderAvailable = false;
    try {
      // Only non-secure, non-tunneling decoders are queried. A query failure counts as no software
      // decoder.
      for (MediaCodecInfo decoder : delegate.getDecoderInfos(mimeType, false, false)) {
        if (decoder.softwareOnly) {
          softwareDecoderAvailable = true;
        }
      }
    } catch (MediaCodecUtil.DecoderQueryException queryException) {
      return false;
    }
    if (!softwareDecoderAvailable) {
      return false;
    }
    // Set before prepare so the renderers rebuilt during prepare see only software decoders.
    softwareVideo = true;

    Log.w("ChatVideo", "Repreparing video with a system software decoder");
    // Read before stop so this state can be restored after the player is reprepared.
    boolean playWhenReady = player.getPlayWhenReady();
    long position = player.getCurrentPosition();
    boolean live = player.isCurrentMediaItemLive();
    player.stop();
    // Live media rejoins at its default position instead of a stored offset.
    if (live) {
      player.seekToDefaultPosition();
    } else {
      player.seekTo(position);
    }
    player.prepare();
    player.setPlayWhenReady(playWhenReady);
    return true;
  }

  public static boolean isVideoDecoderFailure(PlaybackException error) {
    if (!(error instanceof ExoPlaybackException)) {
      return false;
    }
    ExoPlaybackException playbackError = (ExoPlaybackException) error;
    Format format = playbackError.rendererFormat;
    return playbackError.type == ExoPlaybackException.TYPE_RENDERER
        && format != null
        && format.sampleMimeType != null
        && format.sampleMimeType.startsWith("video/")
        && (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED);
  }

  /**
   * After this, recover and repair return false for the player.
   */
  public static void release(ExoPlayer player) {
    players.remove(player);
  }
}
