// Stand-in for the outside Flutter plugin emoji_picker_flutter, which can't be had here: a plain plugin that
// registers and does nothing.
package com.fintasys.emoji_picker_flutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class EmojiPickerFlutterPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
