// Stand-in for the YYEVA animation renderer's EvaAnimViewV3 (the renderer can't be had here): a
// plain view that, on its own render thread, reads the file's EvaAnimConfig, asks the fetch resource
// for every effect, steps through the frames at the file's fps for each loop, then releases the
// resources and reports completion. It decodes no video and draws nothing.
package com.yy.yyeva.view

import android.content.Context
import android.view.View
import com.yy.yyeva.EvaAnimConfig
import com.yy.yyeva.inter.IEvaAnimListener
import com.yy.yyeva.inter.IEvaFetchResource
import com.yy.yyeva.mix.EvaResource
import com.yy.yyeva.util.ScaleType
import java.io.File
import java.io.IOException

class EvaAnimViewV3(context: Context) : View(context) {
  private var scaleType = ScaleType.FIT_XY
  private var loop = 1
  private var mute = false

  /** The effects of the animation playing now, with what the fetch resource gave for each. */
  @Volatile
  var effects: List<EvaResource> = emptyList()
    private set

  private var fetchResource: IEvaFetchResource? = null
  private var animListener: IEvaAnimListener? = null
  @Volatile
  private var renderer: Thread? = null

  fun setScaleType(type: ScaleType) {
    scaleType = type
  }

  fun setLoop(loop: Int) {
    this.loop = loop
  }

  fun setMute(mute: Boolean) {
    this.mute = mute
  }

  fun setFetchResource(fetchResource: IEvaFetchResource?) {
    this.fetchResource = fetchResource
  }

  fun setAnimListener(animListener: IEvaAnimListener?) {
    this.animListener = animListener
  }

  fun startPlay(file: File) {
    stopPlay()
    val thread = Thread({ render(file) }, "EvaAnimViewV3")
    renderer = thread
    thread.start()
  }

  fun stopPlay() {
    val thread = renderer ?: return
    renderer = null
    thread.interrupt()
    if (thread !== Thread.currentThread()) thread.join(1000)
    animListener?.onVideoDestroy()
  }

  private fun render(file: File) {
    val listener = animListener
    val config = try {
      EvaAnimConfig.read(file)
    } catch (e: IOException) {
      listener?.onFailed(ERROR_FILE, e.message)
      return
    }
    val fetch = fetchResource
    for (resource in config.effects) {
      if (resource.type == "txt") {
        fetch?.setText(resource) { content, _ -> resource.text = content }
      } else {
        fetch?.setImage(resource) { bitmap, _ -> resource.bitmap = bitmap }
      }
    }
    effects = config.effects
    listener?.onVideoStart()
    try {
      for (round in 0 until loop.coerceAtLeast(1)) {
        if (round > 0) listener?.onVideoRestart()
        for (frame in 0 until config.frames) {
          if (Thread.currentThread() !== renderer) return
          listener?.onVideoRender(frame, config)
          Thread.sleep(1000L / config.fps)
        }
      }
    } catch (e: InterruptedException) {
      return
    } finally {
      fetch?.releaseSrc(config.effects.toMutableList())
    }
    listener?.onVideoComplete()
  }

  companion object {
    const val ERROR_FILE = 1
  }
}
