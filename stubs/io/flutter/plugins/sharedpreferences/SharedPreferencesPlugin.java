// Stand-in for the outside Flutter plugin shared_preferences_android, which can't be had here: a plain plugin that
// registers and does nothing.
package io.flutter.plugins.sharedpreferences;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class SharedPreferencesPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
