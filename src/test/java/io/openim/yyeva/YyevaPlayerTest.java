/*
 * Creates "openim/yyeva_player" platform views inside a set-up MainActivity and watches the
 * methods each view sends to Dart on "openim/yyeva_player_" plus its view id. One test plays a
 * two-frame animation with image and text resources and expects "ended" and loaded effects. The
 * other expects exactly one "error" for undecodable images or a missing file. Animation configs
 * are JSON written to temporary files, and await drives the main looper until the expected method
 * arrives.
 */
package io.openim.yyeva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.yy.yyeva.mix.EvaResource;
import com.yy.yyeva.view.EvaAnimViewV3;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;
import io.openim.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YyevaPlayerTest {
  /**
   * Files created here are removed after each test.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  private MainActivity activity;
  private FlutterEngine engine;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    engine = activity.getFlutterEngine();
  }

  @Test
  public void playsFileWithResourcesAndEnds() throws Exception {
    File png = dir.newFile("avatar.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // A 4x3 PNG, so the decoded bitmap's width of 4 can be checked.
      Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Two frames at 50 fps; the "none" tag has no image supplied.
    File anim = animation("{\"frames\":2,\"fps\":50,\"effects\":[{\"tag\":\"a\",\"type\":\"img\"},"
        + "{\"tag\":\"b\",\"type\":\"img\"},{\"tag\":\"t\",\"type\":\"txt\"},{\"tag\":\"none\",\"type\":\"img\"}]}");
    // Read before createView, so it is the id the new view receives, which names its channel.
    int id = engine.getPlatformViewRegistry().nextViewId();
    PlatformView view = create(Map.of("path", anim.getPath(), "texts", Map.of("t", "Alice"),
        "images", Map.of("a", png.getPath(), "b", png.getPath())));

    // Exact equality means nothing else, such as an error, was sent before or after "ended".
    assertEquals(List.of("ended"), await(id, "ended"));
    List<EvaResource> resources = ((EvaAnimViewV3) view.getView()).getEffects();
    assertNotNull(resources.get(0).getBitmap());
    assertEquals(4, resources.get(0).getBitmap().getWidth());
    // Both tags name the same file and end up with the same Bitmap object.
    assertSame(resources.get(0).getBitmap(), resources.get(1).getBitmap());
    assertEquals("Alice", resources.get(2).getText());
    // A tag with no supplied image keeps a null bitmap.
    assertEquals(null, resources.get(3).getBitmap());
    view.dispose();
  }

  @Test
  public void undecodableImageOrMissingFileSendsErrorOnce() throws Exception {
    File bad = dir.newFile("bad.png");
    Files.writeString(bad.toPath(), "not an image");
    File anim = animation("{\"frames\":50,\"fps\":50,\"effects\":[{\"tag\":\"a\",\"type\":\"img\"},"
        + "{\"tag\":\"b\",\"type\":\"img\"}]}");
    int id = engine.getPlatformViewRegistry().nextViewId();
    // Two tags share one bad file, yet the exact list allows only a single "error".
    create(Map.of("path", anim.getPath(), "images", Map.of("a", bad.getPath(), "b", bad.getPath())));
    assertEquals(List.of("error"), await(id, "error"));

    int missing = engine.getPlatformViewRegistry().nextViewId();
    // A path that does not exist also yields exactly one "error".
    create(Map.of("path", new File(dir.getRoot(), "gone.mp4").getPath()));
    assertEquals(List.of("error"), await(missing, "error"));
  }

  private File animation(String config) throws Exception {
    File file = dir.newFile();
    Files.writeString(file.toPath(), config);
    return file;
  }

  private PlatformView create(Map<String, Object> args) {
    return engine.getPlatformViewRegistry().createView(activity, "openim/yyeva_player", args);
  }

  /** Idles the main looper until `last` arrives on the view's channel, then a little longer. */
  private List<String> await(int id, String last) throws InterruptedException {
    List<String> methods = new ArrayList<>();
    long settle = 0;
    // Polls for up to 5 seconds in 10 ms steps, rebuilding the list from everything sent so far
    // each round. Once last appears, it waits 200 ms more so that a late duplicate would show and
    // fail the caller's exact-list check.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      ShadowLooper.idleMainLooper();
      methods.clear();
      for (DartExecutor.Sent sent : engine.getDartExecutor().sentToDart()) {
        if (sent.channel.equals("openim/yyeva_player_" + id)) methods.add(sent.call.method);
      }
      if (methods.contains(last) && settle == 0) settle = System.currentTimeMillis() + 200;
      if (settle != 0 && System.currentTimeMillis() > settle) break;
    }
    // On timeout, the failure message names the missing method and the view id.
    assertTrue("no " + last + " on view " + id, methods.contains(last));
    return methods;
  }
}
