// Stand-in for the outside Flutter plugin just_audio, which can't be had here: a plain plugin that
// registers and does nothing.
package com.ryanheise.just_audio;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class JustAudioPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
