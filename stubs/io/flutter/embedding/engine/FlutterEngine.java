// Stand-in for the Flutter engine (it can't be had here): it holds the in-process messenger, the
// plugins, the platform views and the textures, with no Dart VM and no renderer.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor, platformViewRegistry, new TextureRegistry.Textures()));
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PlatformViewRegistry getPlatformViewRegistry() {
    return platformViewRegistry;
  }

  public void destroy() {
    plugins.removeAll();
    dartExecutor.shutdown();
  }
}
