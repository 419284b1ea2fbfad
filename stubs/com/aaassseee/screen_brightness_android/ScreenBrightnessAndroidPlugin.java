// Stand-in for the outside Flutter plugin screen_brightness_android, which can't be had here: a plain plugin that
// registers and does nothing.
package com.aaassseee.screen_brightness_android;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ScreenBrightnessAndroidPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
