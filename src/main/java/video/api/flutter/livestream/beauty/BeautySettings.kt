/*
 * Converts the Flutter settings map into range-checked values, failing through require on any
 * out-of-range or unknown entry.
 */
package video.api.flutter.livestream.beauty

/** Decoded Flutter settings. All amounts are normalized 0..1. */
internal data class BeautySettings(
    val smooth: Float = 0f,
    val whiten: Float = 0f,
    /** Rosy tint amount, 0..1. */
    val rosy: Float = 0f,
    /** Sharpening amount, 0..1. */
    val sharp: Float = 0f,
    val filter: Int = 0,
    /** Filter intensity, 0..1. */
    val intensity: Float = 0.5f,
    /** Face-shape adjustment amounts, one per channel, each 0..1. */
    val shapes: FloatArray = FloatArray(11),
) {
  /**
   * Face tracking is needed only when some shape amount is positive.
   */
  val needsFace: Boolean
    get() = shapes.any { it > 0f }

  companion object {
    /** Validates complete Dart settings once so every frame receives already-safe values. */
    fun parse(settings: Map<String, Any?>): BeautySettings {
      fun amount(
          key: String,
          default: Float = 0f,
      ): Float {
        // A missing or non-numeric value falls back to the default, but a present number outside
        // 0..1 or non-finite fails.
        val value = (settings[key] as? Number)?.toFloat() ?: default
        require(value.isFinite() && value in 0f..1f)
        return value
      }

      val filters =
          listOf("original", "clear", "warm", "cool", "vintage", "cinema")
      // The filter name maps to its list position, and an absent name maps to 0. An unknown name,
      // or a non-string value, gives -1 and fails.
      val filter = filters.indexOf(settings["filter"] ?: "original")
      require(filter >= 0)

      // A missing or non-list value becomes eleven zeros; a list of another length fails.
      val shapeValues = settings["shapes"] as? List<*> ?: List(11) { 0.0 }
      require(shapeValues.size == 11)
      val shapes = FloatArray(11) { index ->
        val value = (shapeValues[index] as Number).toFloat()
        require(value.isFinite() && value in 0f..1f)
        value
      }

      // When smooth is absent, it defaults to 1 if enabled is true and to 0 otherwise.
      return BeautySettings(
          smooth = amount("smooth", if (settings["enabled"] == true) 1f else 0f),
          whiten = amount("whiten"),
          rosy = amount("rosy"),
          sharp = amount("sharp"),
          filter = filter,
          intensity = amount("intensity", 0.5f),
          shapes = shapes)
    }
  }
}
