package video.api.flutter.livestream.beauty

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BeautyFaceTrackerTest {
  private val tracker = BeautyFaceTracker(RuntimeEnvironment.getApplication())

  /** A white 100x100 frame with a dark block over columns [left, right) and rows [top, bottom). */
  private fun frame(left: Int, top: Int, right: Int, bottom: Int): Bitmap =
      Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        for (y in top until bottom) for (x in left until right) setPixel(x, y, Color.DKGRAY)
      }

  private fun <T : Any> await(probe: () -> T?): T {
    val end = System.nanoTime() + 10_000_000_000L
    while (true) {
      probe()?.let { return it }
      check(System.nanoTime() < end) { "timed out" }
      Thread.sleep(5)
    }
  }

  /** Waits for the in-flight frame to finish, then submits [face]. */
  private fun track(face: Bitmap, timestampMs: Long): FloatArray? {
    await { tracker.reserve(timestampMs).takeIf { it } }
    tracker.submit(face, timestampMs)
    await { face.isRecycled.takeIf { it } }
    return tracker.snapshot(timestampMs)
  }

  @Test
  fun faceIsTrackedOffTheCallersThreadAndKeptWhileFresh() {
    val face = frame(10, 0, 40, 30)
    assertTrue(tracker.reserve(1000))
    assertFalse(tracker.reserve(2000))
    // The worker publishes under the tracker's monitor, so while the caller holds it nothing lands.
    synchronized(tracker) {
      tracker.submit(face, 1000)
      assertNull(tracker.snapshot(1000))
    }
    val points = await { tracker.snapshot(1000) }
    assertTrue(face.isRecycled)
    // Points sit on the block at the top of the frame, so the detector's flip is undone.
    for (i in points.indices step 2) {
      assertTrue(points[i] in 0.1f..0.4f)
      assertTrue(points[i + 1] in 0f..0.3f)
    }
    assertSame(points, tracker.snapshot(1300))
    assertNull(tracker.snapshot(1301))
    assertFalse(tracker.reserve(1124))

    // A small move is blended with the previous mesh, a large one is taken as it is.
    val moved = track(frame(11, 0, 41, 30), 1125)!!
    assertEquals(points[2] + 0.0075f, moved[2], 1e-5f)
    val jumped = track(frame(61, 0, 91, 30), 1250)!!
    assertEquals(points[2] + 0.51f, jumped[2], 1e-5f)

    tracker.close()
    assertNull(tracker.snapshot(1250))
    assertFalse(tracker.reserve(5000))
  }

  @Test
  fun resetDropsTheResultInFlight() {
    val face = frame(10, 10, 40, 40)
    assertTrue(tracker.reserve(1000))
    synchronized(tracker) {
      tracker.submit(face, 1000)
      tracker.reset()
    }
    await { face.isRecycled.takeIf { it } }
    await { tracker.reserve(1125).takeIf { it } }
    assertNull(tracker.snapshot(1000))
    tracker.close()
  }

  @Test
  fun aFailedFrameTurnsDetectionOff() {
    val broken = frame(10, 10, 40, 40).apply { recycle() }
    assertNull(track(broken, 1000))
    assertNull(track(frame(10, 10, 40, 40), 1125))
    tracker.close()
  }
}
