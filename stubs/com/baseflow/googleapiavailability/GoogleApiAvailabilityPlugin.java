// Stand-in for the outside Flutter plugin google_api_availability_android, which can't be had here: a plain plugin that
// registers and does nothing.
package com.baseflow.googleapiavailability;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GoogleApiAvailabilityPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
