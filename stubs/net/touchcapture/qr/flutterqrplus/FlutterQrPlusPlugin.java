// Stand-in for the outside Flutter plugin qr_code_scanner_plus, which can't be had here: a plain plugin that
// registers and does nothing.
package net.touchcapture.qr.flutterqrplus;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class FlutterQrPlusPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
