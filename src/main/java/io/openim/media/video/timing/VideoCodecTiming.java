/*
 * Wraps MediaCodec input and output dequeue calls to time them in VideoTimingStats and to report
 * empty queues to VideoIdleScheduler. The flags are 1 and 2 for decoder input and output, and 4
 * and 8 for any other role. Each call records two metrics from the same start: one named by
 * outcome and one total.
 */
package io.openim.media.video.timing;

import android.media.MediaCodec;

import io.openim.media.video.scheduling.VideoIdleScheduler;

public final class VideoCodecTiming {

  public static int input(MediaCodec codec, long timeoutUs, String role) {
    long started = System.nanoTime();
    try {
      int index = codec.dequeueInputBuffer(timeoutUs);
      // Any negative input index counts as an empty queue.
      if (index < 0) {
        VideoIdleScheduler.codecEmpty(
            role.equals("decoder") ? 1 : 4);
      }
      VideoTimingStats.record(
          role + (index >= 0 ? "_input_ready" : "_input_empty"), started);
      return index;
    } finally {
      VideoTimingStats.record(role + "_dequeue_input", started);
    }
  }

  public static int output(
      MediaCodec codec,
      MediaCodec.BufferInfo info,
      long timeoutUs,
      String role) {
    long started = System.nanoTime();
    try {
      int index = codec.dequeueOutputBuffer(info, timeoutUs);
      // Only INFO_TRY_AGAIN_LATER flags the output queue as empty, and every other negative code
      // is recorded as "_output_format" without a flag.
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        VideoIdleScheduler.codecEmpty(
            role.equals("decoder") ? 2 : 8);
      }
      VideoTimingStats.record(
          role + (
              index >= 0 ? "_output_ready"
              : index == MediaCodec.INFO_TRY_AGAIN_LATER ? "_output_empty"
              : "_output_format"),
          started);
      return index;
    } finally {
      VideoTimingStats.record(role + "_dequeue_output", started);
    }
  }
}
