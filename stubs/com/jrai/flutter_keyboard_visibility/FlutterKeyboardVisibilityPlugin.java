// Stand-in for the outside Flutter plugin flutter_keyboard_visibility, which can't be had here: a plain plugin that
// registers and does nothing.
package com.jrai.flutter_keyboard_visibility;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterKeyboardVisibilityPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
