/*
 * Builds ExoPlayer renderers through the default factory, then swaps each plain
 * MediaCodecVideoRenderer it produced for a DetachedSurfaceSafeVideoRenderer built from the same
 * codec selector, joining time, fallback flag, event handler and listener. That renderer keeps the
 * base detached-surface decision but turns it off when Build.MANUFACTURER matches a string
 * accepted by needsDetachedSurfaceUnsupportedWorkaround. DecoderCompatibility.builder installs
 * this factory with decoder fallback enabled and its own codec selector, so the replacement
 * renderer chooses decoders through that selector.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Renderers factory that replaces the stock MediaCodec video renderer with one that avoids the
 * detached surface path on some device manufacturers.
 */
public final class CompatibleRenderersFactory extends DefaultRenderersFactory {
  public CompatibleRenderersFactory(Context context) {
    super(context);
  }

  @Override
  public void buildVideoRenderers(
      Context context,
      @ExtensionRendererMode int extensionRendererMode,
      MediaCodecSelector mediaCodecSelector,
      boolean enableDecoderFallback,
      Handler eventHandler,
      VideoRendererEventListener eventListener,
      long allowedVideoJoiningTimeMs,
      ArrayList<Renderer> out) {
    // Renderers already in out before this call are left untouched; only the entries the base
    // method appends, from start onward, are scanned.
    int start = out.size();
    super.buildVideoRenderers(
        context,
        extensionRendererMode,
        mediaCodecSelector,
        enableDecoderFallback,
        eventHandler,
        eventListener,
        allowedVideoJoiningTimeMs,
        out);

    // Replacing in place with set keeps each renderer at its original index, so the order the base
    // factory produced stays the same.
    for (int i = start; i < out.size(); i += 1) {
      Renderer renderer = out.get(i);
      // Exact class comparison, not instanceof, so subclasses and extension video renderers from
      // the base factory are kept and only the stock renderer is swapped.
      if (renderer.getClass() == MediaCodecVideoRenderer.class) {
        out.set(
            i,
            new DetachedSurfaceSafeVideoRenderer(
                context,
                getCodecAdapterFactory(),
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
      }
    }
  }

  /**
   * Case-sensitive exact match against five fixed manufacturer strings; a null argument matches
   * none and gives false, because equals is called on the literals.
   */
  public static boolean needsDetachedSurfaceUnsupportedWorkaround(String deviceManufacturer) {
    return "Xiaomi".equals(deviceManufacturer)
        || "OPPO".equals(deviceManufacturer)
        || "realme".equals(deviceManufacturer)
        || "motorola".equals(deviceManufacturer)
        || "LENOVO".equals(deviceManufacturer);
  }

  // Video renderer that disables the detached surface path on the manufacturers listed above.
  public static final class DetachedSurfaceSafeVideoRenderer extends MediaCodecVideoRenderer {
    public DetachedSurfaceSafeVideoRenderer(
        Context context,
        MediaCodecAdapter.Factory codecAdapterFactory,
        MediaCodecSelector mediaCodecSelector,
        long allowedJoiningTimeMs,
        boolean enableDecoderFallback,
        Handler eventHandler,
        VideoRendererEventListener eventListener,
        int maxDroppedFramesToNotify) {
      super(
          context,
          codecAdapterFactory,
          mediaCodecSelector,
          allowedJoiningTimeMs,
          enableDecoderFallback,
          eventHandler,
          eventListener,
          maxDroppedFramesToNotify);
    }

    /**
     * Can only narrow the base decision: true only when the base renderer would use a detached
     * surface for this codec and the device manufacturer is not listed; Build.MANUFACTURER is read
     * on each call.
     */
    @Override
    public boolean shouldUseDetachedSurface(MediaCodecInfo codecInfo) {
      return super.shouldUseDetachedSurface(codecInfo)
          && !needsDetachedSurfaceUnsupportedWorkaround(Build.MANUFACTURER);
    }
  }
}
