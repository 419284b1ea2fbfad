// Stand-in for the outside Flutter plugin record_android, which can't be had here: a plain plugin that
// registers and does nothing.
package com.llfbandit.record;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class RecordPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
