// Stand-in for the outside Flutter plugin native_device_orientation, which can't be had here: a plain plugin that
// registers and does nothing.
package com.github.rmtmckenzie.native_device_orientation;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class NativeDeviceOrientationPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
