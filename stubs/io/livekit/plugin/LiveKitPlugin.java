// Stand-in for the outside Flutter plugin livekit_client, which can't be had here: a plain plugin that
// registers and does nothing.
package io.livekit.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class LiveKitPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
