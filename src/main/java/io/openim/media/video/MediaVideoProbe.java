/*
 * Answers an "inspect" call on a background queue with a map describing the media file at a path,
 * combining container metadata from MediaMetadataRetriever with per-track formats from
 * MediaExtractor. Missing or unparsable numbers become -1 through two helpers, video codec data is
 * scanned for H.264 profile and level, and any exception makes the whole answer null. Both readers
 * are created per call and released in finally.
 */
package io.openim.media.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;

/** Reads container and track details of a media file. */
public final class MediaVideoProbe {
  private final MethodChannel channel;

  public MediaVideoProbe(BinaryMessenger messenger) {
    channel = new MethodChannel(
        messenger,
        "openim/media_video_probe",
        StandardMethodCodec.INSTANCE,
        messenger.makeBackgroundTaskQueue());
    channel.setMethodCallHandler((call, result) -> {
      if (!"inspect".equals(call.method)) {
        result.notImplemented();
        return;
      }
      final MediaExtractor extractor = new MediaExtractor();
      final MediaMetadataRetriever metadata = new MediaMetadataRetriever();
      try {
        final String path = call.argument("path");
        if (path == null) {
          result.success(null);
          return;
        }
        // A failure opening either reader jumps to the catch, returning null instead of a partial
        // map.
        extractor.setDataSource(path);
        metadata.setDataSource(path);
        final HashMap<String, Object> probe = new HashMap<>();
        probe.put("container", metadata.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        // number() maps a missing (null) or non-numeric value to -1.
        probe.put("bitrate", number(metadata.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_BITRATE)));
        probe.put("durationMs", number(metadata.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION)));
        probe.put("rotation", number(metadata.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
        int videos = 0;
        int audios = 0;
        // Every matching track overwrites the same keys, so with several video or audio tracks the
        // last one's values are reported while the counters count all of them.
        for (int index = 0; index < extractor.getTrackCount(); index++) {
          final MediaFormat format = extractor.getTrackFormat(index);
          final String mime = format.getString(MediaFormat.KEY_MIME);
          if (mime != null && mime.startsWith("video/")) {
            videos++;
            probe.put("videoMime", mime);
            probe.put("width", integer(format, MediaFormat.KEY_WIDTH));
            probe.put("height", integer(format, MediaFormat.KEY_HEIGHT));
            probe.put("fps", integer(format, MediaFormat.KEY_FRAME_RATE));
            probe.put("colorStandard", integer(format, MediaFormat.KEY_COLOR_STANDARD));
            probe.put("colorTransfer", integer(format, MediaFormat.KEY_COLOR_TRANSFER));
            final int[] profile = avcProfile(format.getByteBuffer("csd-0"));
            probe.put("profile", profile[0]);
            probe.put("level", profile[1]);
          } else if (mime != null && mime.startsWith("audio/")) {
            audios++;
            probe.put("audioMime", mime);
            probe.put("audioChannels", integer(format, MediaFormat.KEY_CHANNEL_COUNT));
            probe.put("audioRate", integer(format, MediaFormat.KEY_SAMPLE_RATE));
            final ByteBuffer csd0 = format.getByteBuffer("csd-0");
            // The top five bits of the first codec-specific byte, which in an AAC configuration is
            // the object type; a first byte of 0x12 gives 2.
            probe.put("audioProfile", csd0 == null || csd0.remaining() <= 0
                ? -1
                : ((csd0.get(csd0.position()) & 0xff) >> 3));
          }
        }
        probe.put("videos", videos);
        probe.put("audios", audios);
        probe.put("tracks", extractor.getTrackCount());
        result.success(probe);
      } catch (Exception ignored) {
        result.success(null);
      } finally {
        // Retriever release errors are swallowed so they can't escape after the result was sent.
        extractor.release();
        try {
          metadata.release();
        } catch (Exception ignored) {
        }
      }
    });
  }

  /**
   * Also returns -1 when the key holds another type, which getInteger rejects with a runtime
   * exception.
   */
  private static int integer(MediaFormat format, String key) {
    try {
      return format.containsKey(key) ? format.getInteger(key) : -1;
    } catch (RuntimeException ignored) {
      return -1;
    }
  }

  private static long number(String value) {
    try {
      return Long.parseLong(value);
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * Reads a duplicate so the format's buffer position is untouched. Only a four-byte start code
   * followed by an SPS header (low five bits 7) matches; byte +5 is profile_idc and +7 is
   * level_idc, skipping the constraint byte. For 00 00 00 01 67 42 C0 1E this gives profile 66 and
   * level 30; no match yields -1, -1.
   */
  private static int[] avcProfile(ByteBuffer csd) {
    if (csd == null) return new int[] {-1, -1};
    final ByteBuffer buffer = csd.duplicate();
    final byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    // Look for an SPS NAL unit after a four-byte start code.
    for (int index = 0; index + 7 < bytes.length; index++) {
      if (bytes[index] == 0
          && bytes[index + 1] == 0
          && bytes[index + 2] == 0
          && bytes[index + 3] == 1
          && (bytes[index + 4] & 0x1f) == 7) {
        return new int[] {
          bytes[index + 5] & 0xff,
          bytes[index + 7] & 0xff,
        };
      }
    }
    return new int[] {-1, -1};
  }

  public void dispose() {
    channel.setMethodCallHandler(null);
  }
}
