// Stand-in for the outside Flutter plugin flutter_background, which can't be had here: a plain plugin that
// registers and does nothing.
package de.julianassmann.flutter_background;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterBackgroundPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
