// Stand-in for the outside Flutter plugin video_player_android (it can't be had here): Dart creates
// and disposes players on "flutter.io/videoPlayer", each keyed by its texture id, and the plugin
// hands its players to VideoCompatibilityChannel. Playback controls and events are left out.
package io.flutter.plugins.videoplayer;

import android.util.LongSparseArray;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VideoPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  final LongSparseArray<VideoPlayer> videoPlayers = new LongSparseArray<>();
  private FlutterPluginBinding binding;
  private MethodChannel channel;
  private VideoCompatibilityChannel compatibility;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    this.binding = binding;
    channel = new MethodChannel(binding.getBinaryMessenger(), "flutter.io/videoPlayer");
    channel.setMethodCallHandler(this);
    compatibility = new VideoCompatibilityChannel(binding.getBinaryMessenger(), videoPlayers);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    disposeAll();
    channel.setMethodCallHandler(null);
    compatibility.close();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "init":
        disposeAll();
        result.success(null);
        break;
      case "create": {
        // Only a uri is read: asset, packageName and formatHint are ignored here, so a call naming
        // just an asset gets invalid_uri, where the plugin would play that asset from the app's
        // bundle.
        String uri = call.argument("uri");
        if (uri == null) {
          result.error("invalid_uri", "A uri is required", null);
          return;
        }
        Map<String, String> headers = call.argument("httpHeaders");
        TextureRegistry.SurfaceProducer producer = binding.getTextureRegistry().createSurfaceProducer();
        videoPlayers.put(producer.id(), new VideoPlayer(binding.getApplicationContext(), producer, uri,
            headers == null ? Collections.emptyMap() : headers));
        Map<String, Object> reply = new HashMap<>();
        reply.put("textureId", producer.id());
        result.success(reply);
        break;
      }
      case "dispose": {
        Number textureId = call.argument("textureId");
        VideoPlayer player = textureId == null ? null : videoPlayers.get(textureId.longValue());
        if (player != null) {
          player.dispose();
          videoPlayers.remove(textureId.longValue());
        }
        result.success(null);
        break;
      }
      default:
        result.notImplemented();
    }
  }

  private void disposeAll() {
    for (int i = 0; i < videoPlayers.size(); i++) videoPlayers.valueAt(i).dispose();
    videoPlayers.clear();
  }
}
