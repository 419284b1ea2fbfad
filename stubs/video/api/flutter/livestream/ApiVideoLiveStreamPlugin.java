// Stand-in for the outside Flutter plugin apivideo_live_stream, which can't be had here: a plain plugin that
// registers and does nothing.
package video.api.flutter.livestream;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class ApiVideoLiveStreamPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
