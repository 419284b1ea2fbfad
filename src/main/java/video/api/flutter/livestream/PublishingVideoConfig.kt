package video.api.flutter.livestream

import android.util.Size

/**
 * Contains essential information about the video stream that is being published.
 *
 * @param startBitrate Initial bitrate (bps) that will be applied when publishing starts.
 * @param resolution Target resolution used by the encoder.
 * @param fps Target frame rate.
 */
data class PublishingVideoConfig(val startBitrate: Int, val resolution: Size, val fps: Int)
