// Stand-in for the YYEVA animation renderer's EvaResource (the renderer can't be had here): one
// replaceable element of an animation, with what the app's fetch resource handed back for it.
package com.yy.yyeva.mix

import android.graphics.Bitmap

class EvaResource(val tag: String, val type: String) {
  var bitmap: Bitmap? = null
  var text: String? = null
}
