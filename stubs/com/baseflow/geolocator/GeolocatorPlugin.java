// Stand-in for the outside Flutter plugin geolocator_android, which can't be had here: a plain plugin that
// registers and does nothing.
package com.baseflow.geolocator;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GeolocatorPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
