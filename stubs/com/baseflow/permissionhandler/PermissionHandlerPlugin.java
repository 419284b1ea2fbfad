// Stand-in for the outside Flutter plugin permission_handler_android, which can't be had here: a plain plugin that
// registers and does nothing.
package com.baseflow.permissionhandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class PermissionHandlerPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
