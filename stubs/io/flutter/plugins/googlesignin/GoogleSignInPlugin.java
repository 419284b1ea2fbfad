// Stand-in for the outside Flutter plugin google_sign_in_android, which can't be had here: a plain plugin that
// registers and does nothing.
package io.flutter.plugins.googlesignin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GoogleSignInPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
