/*
 * Flutter platform view that plays a YYEVA animation file in an EvaAnimViewV3, filling tagged
 * image and text slots from the creation map. The map supplies path, texts, images, loop and mute.
 * Decoded bitmaps are cached by file path and recycled on resource release or dispose. Completion
 * and failure reach Dart as "ended" and "error" calls on a channel named with the view ID, each
 * posted to the view.
 */
package io.openim.yyeva

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.yy.yyeva.EvaAnimConfig
import com.yy.yyeva.inter.IEvaAnimListener
import com.yy.yyeva.inter.IEvaFetchResource
import com.yy.yyeva.mix.EvaResource
import com.yy.yyeva.util.ScaleType
import com.yy.yyeva.view.EvaAnimViewV3
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

class YyevaPlatformView(
  context: Context,
  messenger: BinaryMessenger,
  viewID: Int,
  map: Map<*, *>?,
) : PlatformView {
  private val view = EvaAnimViewV3(context)
  private val channel = MethodChannel(messenger, "openim/yyeva_player_$viewID")
  private val images = mutableMapOf<String, Bitmap>()
  /**
   * Guards fail so at most one "error" call is sent per view.
   */
  private var failed = false

  init {
    val file = (map?.get("path") as? String)?.let(::File)
    val texts = map?.get("texts") as? Map<*, *> ?: emptyMap<String, String>()
    val imagePaths = map?.get("images") as? Map<*, *> ?: emptyMap<String, String>()
    // A missing path or one that is not a regular file skips all setup and reports an error at
    // once.
    if (file?.isFile == true) {
      view.setScaleType(ScaleType.CENTER_CROP)
      // Loop defaults to 1 when absent or not an Int.
      view.setLoop((map?.get("loop") as? Int) ?: 1)
      view.setMute(map?.get("mute") as? Boolean == true)
      view.setFetchResource(
        object : IEvaFetchResource {
          override fun setImage(
            evaResource: EvaResource,
            callBack: (bitmap: Bitmap?, newTag: String?) -> Unit,
          ) {
            // A tag with no configured image gets a null bitmap without counting as a failure.
            val path = imagePaths[evaResource.tag] as? String
            if (path == null) {
              callBack(null, null)
              return
            }
            // A path that cannot be decoded fails the whole view.
            val bitmap = images[path] ?: BitmapFactory.decodeFile(path)
            if (bitmap == null) {
              callBack(null, null)
              fail()
            } else {
              images[path] = bitmap
              callBack(bitmap, null)
            }
          }

          override fun setText(
            evaResource: EvaResource,
            callBack: (content: String?, newTag: String?) -> Unit,
          ) = callBack(texts[evaResource.tag] as? String, null)

          // Ignores the given list and recycles every cached bitmap.
          override fun releaseSrc(resources: MutableList<EvaResource>) {
            images.values.forEach { it.recycle() }
            images.clear()
          }
        },
      )
      view.setAnimListener(
        object : IEvaAnimListener {
          override fun onVideoRender(frameIndex: Int, config: EvaAnimConfig?) = Unit

          override fun onVideoStart() = Unit

          override fun onVideoRestart() = Unit

          override fun onVideoComplete() {
            view.post { channel.invokeMethod("ended", null) }
          }

          override fun onVideoDestroy() = Unit

          override fun onFailed(errorType: Int, errorMsg: String?) = fail()
        },
      )
      view.startPlay(file)
    } else {
      fail()
    }
  }

  /**
   * Posting runs the error call and stopPlay on the view's queue rather than inside the player
   * callback.
   */
  private fun fail() {
    if (failed) return
    failed = true
    view.post {
      channel.invokeMethod("error", null)
      view.stopPlay()
    }
  }

  override fun getView() = view

  override fun dispose() {
    view.stopPlay()
    // Skips bitmaps already recycled so none is recycled twice.
    images.values.forEach { if (!it.isRecycled) it.recycle() }
    images.clear()
    channel.setMethodCallHandler(null)
  }
}
