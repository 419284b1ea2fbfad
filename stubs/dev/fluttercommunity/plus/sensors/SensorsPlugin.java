// Stand-in for the outside Flutter plugin sensors_plus, which can't be had here: a plain plugin that
// registers and does nothing.
package dev.fluttercommunity.plus.sensors;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class SensorsPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
