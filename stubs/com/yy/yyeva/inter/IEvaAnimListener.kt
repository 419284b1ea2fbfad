// Stand-in for the YYEVA animation renderer's IEvaAnimListener (the renderer can't be had here).
package com.yy.yyeva.inter

import com.yy.yyeva.EvaAnimConfig

interface IEvaAnimListener {
  fun onVideoRender(frameIndex: Int, config: EvaAnimConfig?)

  fun onVideoStart()

  fun onVideoRestart()

  fun onVideoComplete()

  fun onVideoDestroy()

  fun onFailed(errorType: Int, errorMsg: String?)
}
