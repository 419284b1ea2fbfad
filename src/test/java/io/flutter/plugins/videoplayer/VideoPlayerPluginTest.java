/*
 * Exercises the video player plugin inside a Robolectric-hosted Flutter engine by playing the Dart
 * side of its method channels. Setup registers a software-only VP8 decoder and builds MainActivity
 * for its engine. It also serves a generated WebM clip from a loopback HTTP server that records
 * request header names. Tests create and dispose players through the videoPlayer channel and
 * repair them through the compatibility channel. They also call the decoder recovery rule directly
 * and check which device makers get detached-surface output turned off.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.videoplayer.CompatibleRenderersFactory.DetachedSurfaceSafeVideoRenderer;
import io.openim.Dart;
import io.openim.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
  private FlutterEngine engine;
  private Dart dart;
  private HttpServer server;
  /**
   * Lower-cased names of all headers the clip server received, filled on the server's thread and
   * read by the test after playback has started.
   */
  private final List<String> requestHeaders = new ArrayList<>();

  @Before
  public void start() throws Exception {
    // A software VP8 decoder, as a phone without a hardware one has.
    MediaFormat vp8 = new MediaFormat();
    vp8.setString(MediaFormat.KEY_MIME, "video/x-vnd.on2.vp8");
    // Registering the decoder in the shadow codec list means the platform has a VP8 decoder to
    // offer for the clip.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.vp8.decoder")
        .setIsSoftwareOnly(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(vp8).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
            .build()).build());
    // setup takes the activity through its lifecycle, which creates the engine the plugin is
    // registered on.
    engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    dart = new Dart(engine.getDartExecutor());
    byte[] clip = webm(320, 240);
    // Port 0 lets the system pick a free port, read back later from getAddress; the second 0 asks
    // for the default backlog.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/clip.webm", exchange -> {
      // Names are lower-cased before storing, so the checks below do not depend on how the server
      // spells them.
      exchange.getRequestHeaders().forEach((name, values) -> requestHeaders.add(name.toLowerCase()));
      // The length is known up front, so the response goes out with a fixed Content-Length.
      exchange.sendResponseHeaders(200, clip.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(clip);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    // Delay 0 stops the server at once without waiting for open exchanges.
    server.stop(0);
  }

  @Test
  public void createdPlayerIsRepairedThroughCompatibilityChannel() throws Exception {
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.webm";
    Map<?, ?> created = (Map<?, ?>) dart.value("flutter.io/videoPlayer", "create",
        Map.of("uri", uri, "httpHeaders", Map.of("Cookie", "session=1", "X-99Chat-Local-Live-Playback", "0")));
    // The textureId in create's answer is both the key into the plugin's videoPlayers and the id
    // the compatibility channel takes.
    long id = (Long) created.get("textureId");
    ExoPlayer exo = plugin().videoPlayers.get(id).getExoPlayer();
    // Polls for up to 10 s of wall time, idling the main looper every 10 ms, until the player has
    // parsed the clip's video format; the assertion fails the test once the deadline passes.
    for (long end = System.currentTimeMillis() + 10000; exo.getVideoFormat() == null; Thread.sleep(10)) {
      assertTrue("no video format", System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
    }
    // The cookie passed in httpHeaders must reach the server, while the local live playback header
    // from the same map must not.
    assertTrue(requestHeaders.contains("cookie"));
    assertFalse(requestHeaders.contains("x-99chat-local-live-playback"));

    // Repair takes the bare Long id and answers true for a live player, after which the
    // compatibility record kept for this ExoPlayer asks for software video.
    assertEquals(true, dart.value("chat99/video_compatibility", "repair", id));
    assertTrue(DecoderCompatibility.players.get(exo).softwareVideo);

    // After dispose the plugin has dropped the id, and repairing the old ExoPlayer directly
    // answers false.
    dart.value("flutter.io/videoPlayer", "dispose", Map.of("textureId", id));
    assertNull(plugin().videoPlayers.get(id));
    assertFalse(DecoderCompatibility.repair(exo));
  }

  @Test
  public void repairNeedsAKnownPlayerId() {
    // An unknown Long id answers false, while an id sent as a String fails with invalid_player
    // instead.
    assertEquals(false, dart.value("chat99/video_compatibility", "repair", 41L));
    assertEquals("invalid_player", dart.call("chat99/video_compatibility", "repair", "41").errorCode);
  }

  @Test
  public void recoverSwitchesToSoftwareOnceAfterVideoDecoderFailure() {
    // The URI points to a missing file; the player only has to exist for recover to be called on
    // it.
    Map<?, ?> created = (Map<?, ?>) dart.value("flutter.io/videoPlayer", "create", Map.of("uri", "file:///gone.webm"));
    ExoPlayer exo = plugin().videoPlayers.get((Long) created.get("textureId")).getExoPlayer();
    Format audio = new Format.Builder().setSampleMimeType("audio/opus").build();
    Format video = new Format.Builder().setSampleMimeType("video/x-vnd.on2.vp8").build();
    // Only a decoder-init failure on a video format switches to software; an audio format or an
    // I/O code returns false, and after one switch a later video decoding failure is refused.
    assertFalse(DecoderCompatibility.recover(exo, failure(audio, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)));
    assertFalse(DecoderCompatibility.recover(exo, failure(video, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));
    assertTrue(DecoderCompatibility.recover(exo, failure(video, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)));
    assertFalse(DecoderCompatibility.recover(exo, failure(video, PlaybackException.ERROR_CODE_DECODING_FAILED)));
  }

  @Test
  public void detachedSurfaceIsTurnedOffOnListedMakersOnly() {
    // Builds renderers with listeners that do nothing, only to inspect which video renderer class
    // the factory chose.
    Renderer[] renderers = new CompatibleRenderersFactory(RuntimeEnvironment.getApplication()).createRenderers(
        new Handler(Looper.getMainLooper()), new VideoRendererEventListener() {},
        new AudioRendererEventListener() {}, cues -> {}, metadata -> {});
    DetachedSurfaceSafeVideoRenderer video = null;
    for (Renderer renderer : renderers) {
      // No renderer may be the stock MediaCodecVideoRenderer; the subclass found here is used
      // below and stays null if absent, which would fail the test with a NullPointerException.
      assertNotSame(MediaCodecVideoRenderer.class, renderer.getClass());
      if (renderer instanceof DetachedSurfaceSafeVideoRenderer) video = (DetachedSurfaceSafeVideoRenderer) renderer;
    }
    MediaFormat vp8 = new MediaFormat();
    vp8.setString(MediaFormat.KEY_MIME, "video/x-vnd.on2.vp8");
    // The codec advertises FEATURE_DetachedSurface, so the manufacturer is the only thing that
    // changes the answers below.
    vp8.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_DetachedSurface, true);
    androidx.media3.exoplayer.mediacodec.MediaCodecInfo codec = androidx.media3.exoplayer.mediacodec.MediaCodecInfo
        .newInstance("c2.vp8", "video/x-vnd.on2.vp8", "video/x-vnd.on2.vp8",
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vp8)
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build(),
            true, false, true, false, false);
    ShadowBuild.setManufacturer("Google");
    assertTrue(video.shouldUseDetachedSurface(codec));
    // Each maker in this list, spelled exactly as here, turns detached surfaces off.
    for (String maker : new String[] {"Xiaomi", "OPPO", "realme", "motorola", "LENOVO"}) {
      ShadowBuild.setManufacturer(maker);
      assertFalse(maker, video.shouldUseDetachedSurface(codec));
    }
    // The all-lowercase spelling of a listed maker is not matched, so the maker check is
    // case-sensitive.
    ShadowBuild.setManufacturer("xiaomi");
    assertTrue(video.shouldUseDetachedSurface(codec));
  }

  private VideoPlayerPlugin plugin() {
    return (VideoPlayerPlugin) engine.getPlugins().get(VideoPlayerPlugin.class);
  }

  /**
   * Builds a renderer failure in which only the format and the error code vary between calls.
   */
  private static ExoPlaybackException failure(Format format, int code) {
    return ExoPlaybackException.createForRenderer(new IllegalStateException(), "renderer", 0, format,
        C.FORMAT_HANDLED, false, code);
  }

  /** A WebM file with one VP8 track and one key frame, as an EBML tree. */
  private static byte[] webm(int width, int height) {
    // Each el call wraps its already-built children, so the tree is assembled from the innermost
    // elements outward.
    byte[] header = el(0x1A45DFA3, el(0x4286, 1), el(0x42F7, 1), el(0x42F2, 4), el(0x42F3, 8),
        el(0x4282, "webm".getBytes()), el(0x4287, 2), el(0x4285, 2));
    byte[] info = el(0x1549A966, el(0x2AD7B1, 0x0F, 0x42, 0x40), el(0x4489, 0x44, 0x7A, 0, 0));
    byte[] video = el(0xE0, el(0xB0, width >> 8, width & 255), el(0xBA, height >> 8, height & 255));
    byte[] tracks = el(0x1654AE6B, el(0xAE, el(0xD7, 1), el(0x73C5, 1), el(0x83, 1), el(0x86, "V_VP8".getBytes()), video));
    byte[] cluster = el(0x1F43B675, el(0xE7, 0), el(0xA3, 0x81, 0, 0, 0x80, 0x10, 0x02, 0x00, 0x9D, 0x01, 0x2A));
    return cat(header, el(0x18538067, info, tracks, cluster));
  }

  /**
   * Turns each int into one byte of content, keeping only its low 8 bits, then wraps the bytes
   * like any other child.
   */
  private static byte[] el(int id, int... values) {
    byte[] content = new byte[values.length];
    for (int i = 0; i < values.length; i++) content[i] = (byte) values[i];
    return el(id, content);
  }

  /**
   * Writes the id big-endian, skipping only its leading zero bytes, since write keeps each value's
   * low byte. A two-byte size follows, its first byte marked with 0x40, and then the content. For
   * el(0x4286, 1) this yields 42 86 40 01 01. Content must stay below 16384 bytes, or its length
   * would spill into the marker bits.
   */
  private static byte[] el(int id, byte[]... children) {
    byte[] content = cat(children);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) out.write(id >>> shift);
    out.write(0x40 | content.length >> 8);
    out.write(content.length);
    out.write(content, 0, content.length);
    return out.toByteArray();
  }

  /**
   * Concatenates the parts in order; with no parts it returns an empty array.
   */
  private static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part, 0, part.length);
    return out.toByteArray();
  }
}
