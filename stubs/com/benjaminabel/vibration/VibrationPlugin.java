// Stand-in for the outside Flutter plugin vibration, which can't be had here: a plain plugin that
// registers and does nothing.
package com.benjaminabel.vibration;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class VibrationPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
