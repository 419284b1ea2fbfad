package io.flutter.plugins.videoplayer.texture;

import android.view.Surface;

import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

/** Resizes the surface producer to the video size and reattaches its surface to the player. */
public final class ImageReaderFrameCorrection {
  public final TextureRegistry.SurfaceProducer surfaceProducer;
  public final ExoPlayer exoPlayer;
  public int appliedWidth;
  public int appliedHeight;

  public ImageReaderFrameCorrection(
      TextureRegistry.SurfaceProducer surfaceProducer, ExoPlayer exoPlayer) {
    this.surfaceProducer = surfaceProducer;
    this.exoPlayer = exoPlayer;
  }

  /** Applies a new positive video size; repeated sizes are ignored. */
  public void apply(VideoSize videoSize) {
    int width = videoSize.width;
    int height = videoSize.height;
    // Zero or negative sizes mean the size is unknown and are skipped. A repeated size skips the
    // surface reattach.
    if (width <= 0 || height <= 0 || (width == appliedWidth && height == appliedHeight)) {
      return;
    }
    appliedWidth = width;
    appliedHeight = height;
    surfaceProducer.setSize(width, height);
    // Detaching first makes the player attach again even if getSurface returns the same object
    // after the resize.
    exoPlayer.setVideoSurface(null);
    Surface surface = surfaceProducer.getSurface();
    // With no surface available, the player has no output surface until a later size change.
    if (surface != null) {
      exoPlayer.setVideoSurface(surface);
    }
  }
}
