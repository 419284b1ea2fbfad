// Stand-in for the outside Flutter plugin connectivity_plus, which can't be had here: a plain plugin that
// registers and does nothing.
package dev.fluttercommunity.plus.connectivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ConnectivityPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
