// Stand-in for the outside Flutter plugin image_cropper, which can't be had here: a plain plugin that
// registers and does nothing.
package vn.hunghd.flutter.plugins.imagecropper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ImageCropperPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
