// Stand-in for the outside Flutter plugin app_badge_plus, which can't be had here: a plain plugin that
// registers and does nothing.
package me.liolin.app_badge_plus;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class AppBadgePlusPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
