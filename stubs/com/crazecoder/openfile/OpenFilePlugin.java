// Stand-in for the outside Flutter plugin open_filex, which can't be had here: a plain plugin that
// registers and does nothing.
package com.crazecoder.openfile;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class OpenFilePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
