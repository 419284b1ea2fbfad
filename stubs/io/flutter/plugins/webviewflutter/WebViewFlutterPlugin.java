// Stand-in for the outside Flutter plugin webview_flutter_android, which can't be had here: a plain plugin that
// registers and does nothing.
package io.flutter.plugins.webviewflutter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class WebViewFlutterPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
