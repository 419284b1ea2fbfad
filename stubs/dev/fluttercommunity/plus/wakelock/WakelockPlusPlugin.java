// Stand-in for the outside Flutter plugin wakelock_plus, which can't be had here: a plain plugin that
// registers and does nothing.
package dev.fluttercommunity.plus.wakelock;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class WakelockPlusPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
