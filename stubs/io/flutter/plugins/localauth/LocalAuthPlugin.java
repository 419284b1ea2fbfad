// Stand-in for the outside Flutter plugin local_auth_android, which can't be had here: a plain plugin that
// registers and does nothing.
package io.flutter.plugins.localauth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class LocalAuthPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
