// Stand-in for the outside Flutter plugin flutter_openim_live_alert, which can't be had here: a plain plugin that
// registers and does nothing.
package io.openim.live.alert.flutter_openim_live_alert;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterOpenimLiveAlertPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
