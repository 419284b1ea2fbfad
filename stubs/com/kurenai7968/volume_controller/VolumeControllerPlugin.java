// Stand-in for the outside Flutter plugin volume_controller, which can't be had here: a plain plugin that
// registers and does nothing.
package com.kurenai7968.volume_controller;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class VolumeControllerPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
