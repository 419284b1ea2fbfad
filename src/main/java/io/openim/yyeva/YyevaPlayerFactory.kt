/*
 * Builds one YyevaPlatformView per Flutter view ID, passing the decoded creation params as a map,
 * or null when they are not a map.
 */
package io.openim.yyeva

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class YyevaPlayerFactory(
  private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(context: Context, viewID: Int, args: Any?): PlatformView {
    return YyevaPlatformView(context, messenger, viewID, args as? Map<*, *>)
  }
}
