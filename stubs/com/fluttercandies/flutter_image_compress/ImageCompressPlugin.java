// Stand-in for the outside Flutter plugin flutter_image_compress_common, which can't be had here: a plain plugin that
// registers and does nothing.
package com.fluttercandies.flutter_image_compress;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ImageCompressPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
