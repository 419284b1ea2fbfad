// Stand-in for the outside Flutter plugin image_gallery_saver_plus, which can't be had here: a plain plugin that
// registers and does nothing.
package com.example.image_gallery_saver_plus;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ImageGallerySaverPlusPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
