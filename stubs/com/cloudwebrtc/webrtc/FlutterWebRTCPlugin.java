// Stand-in for the outside Flutter plugin flutter_webrtc, which can't be had here: a plain plugin that
// registers and does nothing.
package com.cloudwebrtc.webrtc;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterWebRTCPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
