// Stand-in for the outside Flutter plugin map_launcher, which can't be had here: a plain plugin that
// registers and does nothing.
package dev.fluttered.map_launcher;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class MapLauncherPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
