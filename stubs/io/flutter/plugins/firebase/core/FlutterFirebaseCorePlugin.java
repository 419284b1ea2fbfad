// Stand-in for the outside Flutter plugin firebase_core, which can't be had here: a plain plugin that
// registers and does nothing.
package io.flutter.plugins.firebase.core;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterFirebaseCorePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
