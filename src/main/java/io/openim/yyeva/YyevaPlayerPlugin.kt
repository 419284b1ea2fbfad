/*
 * Registers the YYEVA player factory under the view type "openim/yyeva_player" on attach;
 * detaching does nothing.
 */
package io.openim.yyeva

import io.flutter.embedding.engine.plugins.FlutterPlugin

class YyevaPlayerPlugin : FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    binding.platformViewRegistry.registerViewFactory(
      "openim/yyeva_player",
      YyevaPlayerFactory(binding.binaryMessenger),
    )
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit
}
