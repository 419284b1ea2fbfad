/*
 * Throttles camera frames into a single-threaded MediaPipe face-landmark detector and keeps the
 * latest mesh as a flat array of x,y pairs. A caller wins a slot with reserve and then hands a
 * bitmap to submit. The worker detects, smooths and stores the points, then frees the slot.
 * snapshot returns the points only while they are recent. reset bumps a generation so results from
 * requests already in flight are dropped, and close releases the detector on the worker thread.
 */
package video.api.flutter.livestream.beauty

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/** Runs MediaPipe face mesh asynchronously and keeps only fresh landmark points. */
internal class BeautyFaceTracker(private val context: Context) {
  private val worker = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  private var detector: FaceLandmarker? = null
  private var failed = false
  @Volatile private var closed = false
  @Volatile private var generation = 0L

  @Volatile private var points: FloatArray? = null

  @Volatile private var resultTime = 0L
  private var submitted = 0L

  /** Reserve the face timestamp stream and the single in-flight detector slot. */
  fun reserve(timestampMs: Long): Boolean {
    // Admits at most one frame per 125 ms and only when no frame is in flight. For example, with
    // submitted at 1000, a call at 1100 is refused and a call at 1125 passes if busy is false.
    if (closed || timestampMs - submitted < 125 || !busy.compareAndSet(false, true)) return false
    submitted = timestampMs
    return true
  }

  /**
   * With a result stored at 1000, a snapshot at 1300 returns the points and one at 1301 returns
   * null.
   */
  fun snapshot(timestampMs: Long): FloatArray? =
      points.takeIf { timestampMs - resultTime <= 300 }

  /** Takes ownership of [face]; it is recycled once processed. */
  fun submit(face: Bitmap, timestampMs: Long) {
    // The generation is captured now, so a reset before processing finishes makes the worker
    // discard this result.
    val requestGeneration = generation
    worker.execute { processFrame(face, timestampMs, requestGeneration) }
  }

  private fun processFrame(face: Bitmap, timestampMs: Long, requestGeneration: Long) {
    try {
      // Even on this early return, the outer finally still recycles face and clears busy.
      if (closed || failed) return
      var input = face
      try {
        // The detector is created lazily on the worker thread. If creation throws, failed is set
        // and every later frame is skipped.
        val landmarker =
            detector ?: FaceLandmarker.createFromOptions(
                    context,
                    FaceLandmarker.FaceLandmarkerOptions.builder()
                        .setBaseOptions(
                            BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
                        .setRunningMode(RunningMode.VIDEO)
                        .setNumFaces(1)
                        .setMinFaceDetectionConfidence(0.6f)
                        .setMinFacePresenceConfidence(0.6f)
                        .setMinTrackingConfidence(0.6f)
                        .build())
                .also { detector = it }

        // Flip the frame vertically before detection; the y coordinates are flipped back below.
        input =
            Bitmap.createBitmap(
                face,
                0,
                0,
                face.width,
                face.height,
                Matrix().apply { preScale(1f, -1f) },
                true)
        val image = BitmapImageBuilder(input).build()
        val detected =
            try {
              // Only the first face is used. Landmark i goes to indices 2i and 2i+1, and no
              // detected face yields null.
              landmarker.detectForVideo(image, timestampMs).faceLandmarks().firstOrNull()?.let {
                FloatArray(it.size * 2).also { values ->
                  it.forEachIndexed { index, point ->
                    values[index * 2] = point.x()
                    values[index * 2 + 1] = 1f - point.y()
                  }
                }
              }
            } finally {
              image.close()
            }

        // Reduce jitter by blending with the previous mesh when the face has barely moved.
        val previous = points
        // The x of landmark 1 (index 2) is used as the movement gauge. With previous 0.50 and
        // detected 0.52, the gap is under 0.04, so the stored value becomes 0.515.
        if (previous != null && detected != null && previous.size == detected.size &&
            abs(previous[2] - detected[2]) < 0.04f) {
          for (i in detected.indices) detected[i] = previous[i] * 0.25f + detected[i] * 0.75f
        }
        // This shares the lock with reset, so a result started before a reset cannot repopulate
        // the cleared points.
        synchronized(this) {
          if (!closed && requestGeneration == generation) {
            points = detected
            resultTime = timestampMs
          }
        }
      } catch (e: Exception) {
        failed = true
        points = null
        Log.e("LiveBeauty", "Face processing unavailable", e)
      } finally {
        // Only the flipped copy is recycled here; the caller's bitmap is recycled in the outer
        // finally.
        if (input !== face) input.recycle()
      }
    } finally {
      face.recycle()
      busy.set(false)
    }
  }

  @Synchronized
  fun reset() {
    generation++
    points = null
    resultTime = 0L
  }

  fun close() {
    closed = true
    points = null
    // Queued frames run before the detector is closed, because shutdown lets pending tasks finish.
    worker.execute {
      detector?.close()
      detector = null
    }
    worker.shutdown()
  }
}
