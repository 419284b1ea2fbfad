/*
 * Checks the app's media platform channels end to end from the Dart side under Robolectric. They
 * cover audio focus and routing, WebP encoding of raw RGBA, container probing and video codec
 * timing sessions. Each test builds MainActivity fresh, and shadow audio, codec, extractor and
 * retriever classes supply the device behaviour. The timing tests also call the scheduler and
 * codec timing hooks directly between start and finish, since those are what a session records.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import io.openim.media.video.scheduling.VideoIdleScheduler;
import io.openim.media.video.timing.VideoCodecTiming;
import io.openim.media.video.timing.VideoTimingDistribution;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BridgeMediaTest {
  private static final String AUDIO = "openim/media_audio";
  private static final String PREVIEW = "openim/media_preview_encoder";
  private static final String PROBE = "openim/media_video_probe";
  private static final String TIMING = "openim/video_timing";

  private MainActivity activity;
  private Dart dart;
  /**
   * Shadow of the activity's AudioManager, used to read focus requests and to script focus answers
   * and available devices.
   */
  private ShadowAudioManager audio;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new Dart(activity.getFlutterEngine().getDartExecutor());
    audio = shadowOf(activity.getSystemService(AudioManager.class));
    // A phone offers its earpiece and loudspeaker for communication.
    audio.setAvailableCommunicationDevices(Arrays.asList(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
  }

  /**
   * Builds a map from alternating key and value arguments; an odd count throws on the missing
   * value, and a non-String key throws on the cast.
   */
  private static Map<String, Object> args(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  private void loseFocus() {
    // Reads the listener from the most recent focus request, so a configure that requested focus
    // must run first.
    AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
    request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    // Idling the main looper runs whatever the listener posted there before the test looks at the
    // result.
    shadowOf(activity.getMainLooper()).idle();
  }

  @Test
  public void voiceTakesFocusAndRouteUntilReleasedOrInterrupted() {
    AudioManager manager = activity.getSystemService(AudioManager.class);
    // Voice with earpiece output asks for full focus and selects the earpiece as the communication
    // device.
    dart.value(AUDIO, "configure", args("kind", "voice", "output", "earpiece"));
    AudioFocusRequest focus = audio.getLastAudioFocusRequest().audioFocusRequest;
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.getFocusGain());
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, manager.getCommunicationDevice().getType());
    // snapshot reports the kind, the speaker flag, the audio mode and the chosen device type.
    assertEquals(args("kind", "voice", "speaker", false, "mode", AudioManager.MODE_IN_COMMUNICATION,
        "deviceType", AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), dart.value(AUDIO, "snapshot", null));

    // A null kind releases everything: the same focus request is abandoned, the mode returns to
    // normal and the communication device is cleared.
    dart.value(AUDIO, "configure", args("kind", null));
    assertSame(focus, audio.getLastAbandonedAudioFocusRequest());
    assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    assertNull(manager.getCommunicationDevice());

    dart.value(AUDIO, "configure", args("kind", "voice", "output", "speaker"));
    // Losing focus sends an interrupted call to Dart and resets the mode, and a further voice
    // request then answers audio_route.
    loseFocus();
    assertEquals("interrupted", dart.sent(AUDIO).get(0).call.method);
    assertEquals(AudioManager.MODE_NORMAL, manager.getMode());
    assertEquals("audio_route", dart.call(AUDIO, "configure", args("kind", "voice")).errorCode);
  }

  @Test
  public void audioRefusalsHoldNothing() {
    // A new kind after an interruption is accepted again.
    dart.value(AUDIO, "configure", args("kind", "voice", "output", "earpiece"));
    loseFocus();
    // A successful configure answers null.
    assertNull(dart.value(AUDIO, "configure", args("kind", "media")));
    assertEquals("media", ((Map<?, ?>) dart.value(AUDIO, "snapshot", null)).get("kind"));

    // Denied focus, or no such output, answers an error and drops the kind.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    // The failed focus request leaves the snapshot with no kind at all, not the earlier media.
    assertEquals("audio_route", dart.call(AUDIO, "configure", args("kind", "voice")).errorCode);
    assertNull(((Map<?, ?>) dart.value(AUDIO, "snapshot", null)).get("kind"));
    // Focus is granted again, but with no communication devices the voice route cannot be set, and
    // the mode stays normal.
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    audio.setAvailableCommunicationDevices(Arrays.asList());
    assertEquals("audio_route", dart.call(AUDIO, "configure", args("kind", "voice")).errorCode);
    assertEquals(AudioManager.MODE_NORMAL, activity.getSystemService(AudioManager.class).getMode());
  }

  private static byte[] rgba(int width, int height) {
    // Fills width × height × 4 bytes; every fourth byte is alpha 255 and the rest are i * 7 cut to
    // a byte, so index 1 gives 7 and index 40 gives 280 → 24.
    byte[] pixels = new byte[width * height * 4];
    for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i % 4 == 3 ? 255 : i * 7);
    return pixels;
  }

  @Test
  public void encodeRgbaAnswersWebp() {
    byte[] webp = (byte[]) dart.value(PREVIEW, "encodeRgba",
        args("pixels", rgba(8, 4), "width", 8, "height", 4, "quality", 80));
    // A WebP file is a RIFF container, so RIFF sits at offset 0 and WEBP at offset 8.
    assertEquals("RIFF", new String(webp, 0, 4));
    assertEquals("WEBP", new String(webp, 8, 4));

    // With timings set, the answer becomes a map holding the image bytes plus the bitmap and
    // encode times as Longs.
    Map<?, ?> timed = (Map<?, ?>) dart.value(PREVIEW, "encodeRgba",
        args("pixels", rgba(8, 4), "width", 8, "height", 4, "quality", 80, "timings", true));
    assertEquals("WEBP", new String((byte[]) timed.get("bytes"), 8, 4));
    assertTrue(timed.get("bitmapMs") instanceof Long && timed.get("encodeMs") instanceof Long);

    // Pixels from an 8 × 3 image do not fill the 8 × 4 size asked for, and a 1601-wide image is
    // refused even with matching pixels; both answer null.
    assertNull(dart.value(PREVIEW, "encodeRgba", args("pixels", rgba(8, 3), "width", 8, "height", 4, "quality", 80)));
    assertNull(dart.value(PREVIEW, "encodeRgba", args("pixels", rgba(1601, 1), "width", 1601, "height", 1, "quality", 80)));
  }

  @Test
  public void inspectReportsTracksFromThePlatform() throws Exception {
    // The temporary file only provides a path; extractor tracks and retriever metadata are
    // registered under that path rather than read from the file.
    String path = File.createTempFile("clip", ".mp4").getPath();
    MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
    video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x64, 0, 0x1f, 0x2c}));
    MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
    sound.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0x12, 0x10}));
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), sound, new byte[0]);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");

    // The probe counts tracks by kind and reports the video size, both MIME types, and the
    // profiles and level.
    Map<?, ?> probe = (Map<?, ?>) dart.value(PROBE, "inspect", args("path", path));
    assertEquals("video/mp4", probe.get("container"));
    assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(probe.get("videos"), probe.get("audios"), probe.get("tracks")));
    assertEquals(Arrays.asList(1280, 720, "video/avc", "audio/mp4a-latm", 100, 31, 2), Arrays.asList(
        probe.get("width"), probe.get("height"), probe.get("videoMime"), probe.get("audioMime"),
        probe.get("profile"), probe.get("level"), probe.get("audioProfile")));
    // Without a path the call answers null.
    assertNull(dart.value(PROBE, "inspect", args()));

    // A file the platform cannot open answers null.
    String gone = new File(path + ".gone").getPath();
    // The retriever throws for this path, and inspect turns that failure into null.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gone), new IllegalArgumentException());
    assertNull(dart.value(PROBE, "inspect", args("path", gone)));
  }

  private static MediaCodec decoder() throws Exception {
    // The shadow decoder has 64-byte input and output buffers and copies each input straight to
    // output; it is configured for 16 × 16 AVC and started so buffers can be dequeued.
    ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    MediaCodec codec = MediaCodec.createDecoderByType("video/avc");
    codec.configure(MediaFormat.createVideoFormat("video/avc", 16, 16), null, null, 0);
    codec.start();
    return codec;
  }

  @Test
  public void finishReportsCodecAndIdleTimings() throws Exception {
    MediaCodec codec = decoder();
    VideoCodecTiming.input(codec, 0, "decoder"); // outside any session: dropped
    // Only one timing session may be open, so a second start while this one runs answers -1.
    Number id = (Number) dart.value(TIMING, "start", null);
    assertEquals(-1L, dart.value(TIMING, "start", null));

    // Everything between enter and exit belongs to one scheduler pass inside the open session.
    VideoIdleScheduler.enter();
    VideoIdleScheduler.beginStep();
    // Two inputs and one output give the counts 2, 2 and 1 in the dequeue and ready metrics below.
    VideoCodecTiming.input(codec, 0, "decoder");
    VideoCodecTiming.input(codec, 0, "decoder");
    VideoCodecTiming.output(codec, new MediaCodec.BufferInfo(), 0, "decoder");
    // A 3 ms sleep is measured as at least 3 ms of idle_sleep and recorded as 3 ms requested.
    VideoIdleScheduler.sleep(3);
    VideoIdleScheduler.exit();

    Map<?, ?> metrics = (Map<?, ?>) dart.value(TIMING, "finish", args("id", id));
    Map<?, ?> dequeue = (Map<?, ?>) metrics.get("decoder_dequeue_input");
    assertEquals(2L, dequeue.get("count"));
    assertTrue((Long) dequeue.get("p95LowerUs") < (Long) dequeue.get("p95UpperUs"));
    assertEquals(2L, ((Map<?, ?>) metrics.get("decoder_input_ready")).get("count"));
    assertEquals(1L, ((Map<?, ?>) metrics.get("decoder_dequeue_output")).get("count"));
    Map<?, ?> idle = (Map<?, ?>) metrics.get("idle_sleep");
    assertTrue((Long) idle.get("durationMs") >= 3 && (Long) idle.get("p95UpperUs") >= 3000);
    assertEquals(3L, ((Map<?, ?>) metrics.get("idle_requested")).get("durationMs"));
    assertTrue(metrics.containsKey("session_wall"));
    // finish consumes the session, so asking again with the same id answers null.
    assertNull(dart.value(TIMING, "finish", args("id", id)));
    codec.release();
  }

  @Test
  public void idlePacingAndPercentileRules() throws Exception {
    Number id = (Number) dart.value(TIMING, "start", null);
    VideoIdleScheduler.enter();
    VideoIdleScheduler.beginStep();
    // The empty-output report, the dropped frame and the two sleeps yield one avoided sleep and
    // one empty-output sleep; neither the skipped 50 ms nor the 0 ms sleep adds to idle_requested.
    VideoIdleScheduler.codecEmpty(2);
    VideoIdleScheduler.renderDecision(false);
    VideoIdleScheduler.sleep(50); // skipped after a dropped frame
    VideoIdleScheduler.sleep(0);
    VideoIdleScheduler.exit();
    Map<?, ?> metrics = (Map<?, ?>) dart.value(TIMING, "finish", args("id", id));
    assertEquals(1L, ((Map<?, ?>) metrics.get("idle_avoided_after_drop")).get("count"));
    assertEquals(1L, ((Map<?, ?>) metrics.get("idle_sleep_decoder_output_empty")).get("count"));
    assertEquals(0L, ((Map<?, ?>) metrics.get("idle_requested")).get("durationMs"));

    // 20 fast samples and one slow: p95 stays in the first bucket; the slow one sets max and over16ms.
    VideoTimingDistribution distribution = new VideoTimingDistribution();
    // add takes nanoseconds, so 50_000 is 50 µs, inside the 0–100 µs bucket.
    for (int i = 0; i < 20; i++) distribution.add(50_000);
    // 2_000_000_001 ns comes out as maxUs 2_000_001, so the conversion rounds up to the next whole
    // microsecond.
    distribution.add(2_000_000_001L);
    Map<String, Object> out = new HashMap<>();
    // 95 % of 21 samples is 19.95, so the percentile falls within the first 20 samples, all of
    // them fast.
    distribution.appendTo(out);
    assertEquals(args("maxUs", 2_000_001L, "p95LowerUs", 0L, "p95UpperUs", 100L, "over16ms", 1L), out);
  }
}
