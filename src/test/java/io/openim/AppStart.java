/*
 * Nothing is asserted, so a run passes unless a call throws; the output shows the exit history, a
 * WebP encode of a 2 × 2 image and a video timing session.
 */
package io.openim;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches MainActivity under Robolectric, plays the Dart side for a few calls and
 * prints what comes back. Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Dart dart = new Dart(activity.getFlutterEngine().getDartExecutor());

    System.out.println("exitHistory: " + dart.call("openim/process_diagnostics", "exitHistory", null));

    Map<String, Object> image = new HashMap<>();
    // Four RGBA pixels of four bytes each, 16 in all, matching width and height 2; every alpha
    // byte is 255.
    image.put("pixels", new byte[] {
        (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255,
        0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255});
    image.put("width", 2);
    image.put("height", 2);
    image.put("quality", 80);
    Object webp = dart.call("openim/media_preview_encoder", "encodeRgba", image).value;
    // A byte answer prints its length and the tags at offsets 0 and 8, where a WebP file carries
    // RIFF and WEBP; any other answer, null included, prints as is.
    System.out.println("encodeRgba: " + (webp instanceof byte[]
        ? ((byte[]) webp).length + " bytes, " + new String((byte[]) webp, 0, 4) + "...." + new String((byte[]) webp, 8, 4)
        : String.valueOf(webp)));

    // The id returned by start is passed back to finish to close that same session.
    Object id = dart.call("openim/video_timing", "start", null).value;
    System.out.println("video_timing start: " + id);
    Map<String, Object> finish = new HashMap<>();
    finish.put("id", id);
    System.out.println("video_timing finish: " + dart.call("openim/video_timing", "finish", finish));
  }
}
