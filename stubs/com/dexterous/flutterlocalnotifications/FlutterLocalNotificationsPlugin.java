// Stand-in for the outside Flutter plugin flutter_local_notifications, which can't be had here: a plain plugin that
// registers and does nothing.
package com.dexterous.flutterlocalnotifications;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterLocalNotificationsPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
