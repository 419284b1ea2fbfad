// Stand-in for the outside Flutter plugin video_compress, which can't be had here: a plain plugin that
// registers and does nothing.
package com.example.video_compress;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class VideoCompressPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
