// Stand-in for the YYEVA animation renderer's EvaAnimConfig (the renderer can't be had here). The
// plain renderer reads it from a JSON object in the animation file:
// {"width", "height", "fps", "frames", "effects": [{"tag", "type": "img" | "txt"}]}; a file without
// one plays as a single frame with nothing to replace.
package com.yy.yyeva

import com.yy.yyeva.mix.EvaResource
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class EvaAnimConfig(
  val width: Int,
  val height: Int,
  val fps: Int,
  val frames: Int,
  val effects: List<EvaResource>,
) {
  companion object {
    fun read(file: File): EvaAnimConfig {
      val text = file.readText(Charsets.ISO_8859_1)
      val start = text.indexOf('{')
      val end = text.lastIndexOf('}')
      val json = try {
        if (start >= 0 && end > start) JSONObject(text.substring(start, end + 1)) else JSONObject()
      } catch (e: JSONException) {
        JSONObject()
      }
      val effects = mutableListOf<EvaResource>()
      val list = json.optJSONArray("effects")
      for (i in 0 until (list?.length() ?: 0)) {
        val effect = list!!.optJSONObject(i) ?: continue
        effects += EvaResource(effect.optString("tag"), effect.optString("type", "img"))
      }
      return EvaAnimConfig(
        json.optInt("width"),
        json.optInt("height"),
        json.optInt("fps", 30).coerceIn(1, 120),
        json.optInt("frames", 1).coerceAtLeast(1),
        effects,
      )
    }
  }
}
