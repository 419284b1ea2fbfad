// Stand-in for the outside Flutter plugin sound_mode, which can't be had here: a plain plugin that
// registers and does nothing.
package com.tryingoutsomething.soundmode.sound_mode;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class SoundModePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
