// Stand-in for the outside Flutter plugin uri_to_file, which can't be had here: a plain plugin that
// registers and does nothing.
package in.lazymanstudios.uri_to_file;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class UriToFilePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
