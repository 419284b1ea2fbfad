// Stand-in for the outside Flutter plugin flutter_secure_storage, which can't be had here: a plain plugin that
// registers and does nothing.
package com.it_nomads.fluttersecurestorage;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterSecureStoragePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
