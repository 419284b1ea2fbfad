/*
 * Serves one background-queue method, "encodeRgba", which copies a caller's RGBA buffer into a
 * bitmap and compresses it to WebP at the given quality. Invalid arguments, a failed compress, or
 * a runtime or out-of-memory error all answer null rather than an error, and any bitmap created is
 * recycled in finally.
 */
package io.openim.media.preview;

import android.graphics.Bitmap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/** Compresses raw RGBA bytes to WebP. */
public final class MediaPreviewEncoder {
  private final MethodChannel channel;

  public MediaPreviewEncoder(BinaryMessenger messenger) {
    // The background task queue keeps bitmap work off the platform thread.
    channel = new MethodChannel(
        messenger,
        "openim/media_preview_encoder",
        StandardMethodCodec.INSTANCE,
        messenger.makeBackgroundTaskQueue());
    channel.setMethodCallHandler((call, result) -> {
      if (!"encodeRgba".equals(call.method)) {
        result.notImplemented();
        return;
      }
      Bitmap bitmap = null;
      try {
        final byte[] pixels = call.argument("pixels");
        final Integer width = call.argument("width");
        final Integer height = call.argument("height");
        final Integer quality = call.argument("quality");
        // Capped at 1600 per side, and the buffer must hold exactly four bytes per pixel, computed
        // in long; 1600×1600 needs 10,240,000 bytes.
        if (pixels == null
            || width == null
            || height == null
            || quality == null
            || width < 1
            || height < 1
            || width > 1600
            || height > 1600
            || pixels.length != width.longValue() * height.longValue() * 4
            || quality < 0
            || quality > 100) {
          result.success(null);
          return;
        }
        final long bitmapStarted = System.nanoTime();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Marked unpremultiplied before the copy so incoming colors are kept as straight alpha.
        bitmap.setPremultiplied(false);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        // Whole milliseconds by integer division, so 2,900,000 ns reports 2.
        final long bitmapMs = (System.nanoTime() - bitmapStarted) / 1_000_000L;
        final long encodeStarted = System.nanoTime();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final boolean ok = bitmap.compress(Bitmap.CompressFormat.WEBP, quality, output);
        final long encodeMs = (System.nanoTime() - encodeStarted) / 1_000_000L;
        if (!ok) {
          result.success(null);
        } else if (Boolean.TRUE.equals(call.argument("timings"))) {
          final HashMap<String, Object> response = new HashMap<>();
          response.put("bytes", output.toByteArray());
          response.put("bitmapMs", bitmapMs);
          response.put("encodeMs", encodeMs);
          result.success(response);
        } else {
          result.success(output.toByteArray());
        }
      } catch (RuntimeException | OutOfMemoryError ignored) {
        result.success(null);
      } finally {
        if (bitmap != null) bitmap.recycle();
      }
    });
  }

  public void dispose() {
    channel.setMethodCallHandler(null);
  }
}
