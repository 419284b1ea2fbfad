/*
 * Tests BeautySettings.parse on maps of plain values. A full map must come out as floats and a
 * filter index, and an empty map must give defaults. Any single out-of-range, non-finite, wrongly
 * sized or wrongly typed entry must throw IllegalArgumentException.
 */
package video.api.flutter.livestream.beauty

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BeautySettingsTest {
  /**
   * Each bad case below is laid over this map, so apart from that case it must parse. Shapes has
   * eleven entries, with only index 3 set.
   */
  private val complete =
      mapOf(
          "enabled" to true,
          "whiten" to 0.25,
          "rosy" to 0,
          "sharp" to 1,
          "filter" to "warm",
          "intensity" to 0.8,
          "shapes" to List(11) { if (it == 3) 0.5 else 0 })

  @Test
  fun completeSettingsBecomeCheckedValues() {
    val settings = BeautySettings.parse(complete)
    // Enabled with no smooth amount means full smoothing.
    assertEquals(1f, settings.smooth)
    assertEquals(0.25f, settings.whiten)
    assertEquals(1f, settings.sharp)
    assertEquals(2, settings.filter)
    assertEquals(0.8f, settings.intensity)
    assertArrayEquals(FloatArray(11) { if (it == 3) 0.5f else 0f }, settings.shapes, 0f)
    assertTrue(settings.needsFace)

    val plain = BeautySettings.parse(emptyMap())
    assertEquals(0f, plain.smooth)
    assertEquals(0, plain.filter)
    assertEquals(0.5f, plain.intensity)
    assertFalse(plain.needsFace)
  }

  @Test
  fun badValuesAreRefused() {
    // Map plus replaces just the one key, so each case fails only through its own entry. The
    // filter is refused as the number 2, even though parse reports the name warm as 2.
    listOf(
            "smooth" to Double.NaN,
            "whiten" to 1.5,
            "rosy" to -0.1,
            "filter" to "sepia",
            "filter" to 2,
            "shapes" to List(10) { 0 },
            "shapes" to List(11) { if (it == 0) Float.NaN else 0f })
        .forEach { bad ->
          assertThrows(IllegalArgumentException::class.java) {
            BeautySettings.parse(complete + bad)
          }
        }
  }
}
