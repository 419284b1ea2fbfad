// Stand-in for the outside Flutter plugin audio_session, which can't be had here: a plain plugin that
// registers and does nothing.
package com.ryanheise.audio_session;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class AudioSessionPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
