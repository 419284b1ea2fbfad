// Stand-in for the YYEVA animation renderer's ScaleType (the renderer can't be had here).
package com.yy.yyeva.util

enum class ScaleType {
  FIT_XY,
  FIT_CENTER,
  CENTER_CROP,
}
