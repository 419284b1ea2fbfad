// Stand-in for the outside Flutter plugin just_waveform, which can't be had here: a plain plugin that
// registers and does nothing.
package com.ryanheise.just_waveform;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class JustWaveformPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
