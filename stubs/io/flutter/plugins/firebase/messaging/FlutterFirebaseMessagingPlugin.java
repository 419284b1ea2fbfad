// Stand-in for the outside Flutter plugin firebase_messaging, which can't be had here: a plain plugin that
// registers and does nothing.
package io.flutter.plugins.firebase.messaging;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterFirebaseMessagingPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
