/*
 * Analytics listener that logs one info line per video decoder initialization, with the decoder
 * name and its init time, and one per video input format change, with MIME type, size, frame rate
 * and rotation; DecoderCompatibility.build attaches one to each player it builds.
 */
package io.flutter.plugins.videoplayer;

import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/** Logs video decoder initialization and video input format changes. */
public final class VideoDecoderDiagnostics implements AnalyticsListener {
  @Override
  public void onVideoDecoderInitialized(
      EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    Log.i("ChatVideo", "decoder=" + decoderName + " initMs=" + initializationDurationMs);
  }

  @Override
  public void onVideoInputFormatChanged(
      EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
    Log.i("ChatVideo", "mime=" + format.sampleMimeType + " size=" + format.width
        + "x" + format.height + " fps=" + format.frameRate + " rotation="
        + format.rotationDegrees);
  }
}
