/*
 * Robolectric tests that drive the QR image channel from the Java side, through a Dart helper on a
 * real activity's engine. Setup writes a 3×1 PNG of white, black and transparent pixels. The tests
 * check the grayscale file and metadata that decode returns, and the error codes for unreadable
 * input, for a busy worker, and for text recognition where it cannot run.
 */
package chat.chat99.qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.exifinterface.media.ExifInterface;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.openim.Dart;
import io.openim.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrImageDecoderPluginTest {
  private static final String CHANNEL = "99chat/qr_image_decoder";
  @Rule public TemporaryFolder dir = new TemporaryFolder();
  private FlutterEngine engine;
  private Dart dart;
  private File png;

  @Before
  public void start() throws Exception {
    // Building the activity registers the app's plugins on its engine; the busy test later fetches
    // the decoder plugin from there.
    engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    dart = new Dart(engine.getDartExecutor());
    Bitmap bitmap = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
    bitmap.setPixel(0, 0, Color.WHITE);
    bitmap.setPixel(1, 0, Color.BLACK);
    bitmap.setPixel(2, 0, Color.TRANSPARENT);
    png = dir.newFile("code.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void decodeWritesGrayBytesWithSizeAndOrientation() throws Exception {
    ExifInterface exif = new ExifInterface(png.getPath());
    // The orientation is written into the file's EXIF after compression, so decode has to read it
    // from the file. Width and height are still expected as 3 and 1, so the rotation is reported
    // rather than applied to the pixels.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    Map<?, ?> decoded = (Map<?, ?>) dart.value(CHANNEL, "decode", Map.of("path", png.getPath()));
    assertEquals(3, decoded.get("width"));
    assertEquals(1, decoded.get("height"));
    assertEquals(ExifInterface.ORIENTATION_ROTATE_90, decoded.get("orientation"));
    // White 255, black 0, and transparent composited over white.
    assertArrayEquals(new byte[] {(byte) 255, 0, (byte) 255},
        Files.readAllBytes(new File((String) decoded.get("path")).toPath()));
  }

  @Test
  public void invalidImageAndBusy() throws Exception {
    // A path to a file that was never created and a call with no path argument both answer
    // invalidImage.
    assertEquals("invalidImage", dart.call(CHANNEL, "decode", Map.of("path", dir.getRoot() + "/gone.png")).errorCode);
    assertEquals("invalidImage", dart.call(CHANNEL, "decode", Map.of()).errorCode);

    // While the worker is held, the first call waits in line and a second one is turned away.
    QrImageDecoderPlugin plugin = (QrImageDecoderPlugin) engine.getPlugins().get(QrImageDecoderPlugin.class);
    CountDownLatch hold = new CountDownLatch(1);
    // This task occupies the plugin's executor until the latch opens, so the decode sent next
    // cannot start.
    plugin.executor.execute(() -> {
      try {
        hold.await();
      } catch (InterruptedException ignored) {
      }
    });
    // The decode is sent straight to the native side with a no-op result so the test does not wait
    // for it. recognizeText then answers busy even though it is a different method, so one limit
    // covers both calls.
    engine.getDartExecutor().invokeNative(CHANNEL, "decode", Map.of("path", png.getPath()), IGNORE);
    assertEquals("busy", dart.call(CHANNEL, "recognizeText", Map.of("path", png.getPath())).errorCode);
    // Opening the latch lets the queued decode run, so the executor is not left blocked when the
    // test ends.
    hold.countDown();
  }

  @Test
  public void recognizeTextIsUnavailableWhereMlKitCannotRun() {
    assertEquals("textUnavailable", dart.call(CHANNEL, "recognizeText", Map.of("path", png.getPath())).errorCode);
  }

  /**
   * Result for calls whose answer the test does not inspect.
   */
  private static final MethodChannel.Result IGNORE = new MethodChannel.Result() {
    @Override public void success(Object result) {}

    @Override public void error(String code, String message, Object details) {}

    @Override public void notImplemented() {}
  };
}
