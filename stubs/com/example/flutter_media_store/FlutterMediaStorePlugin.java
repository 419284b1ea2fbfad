// Stand-in for the outside Flutter plugin flutter_media_store, which can't be had here: a plain plugin that
// registers and does nothing.
package com.example.flutter_media_store;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterMediaStorePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
