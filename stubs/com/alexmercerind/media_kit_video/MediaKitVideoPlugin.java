// Stand-in for the outside Flutter plugin media_kit_video, which can't be had here: a plain plugin that
// registers and does nothing.
package com.alexmercerind.media_kit_video;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class MediaKitVideoPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
