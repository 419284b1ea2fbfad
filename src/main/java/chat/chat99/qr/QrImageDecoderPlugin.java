/*
 * Serves two Flutter method channel calls on a background thread. A decode call turns an image
 * file into a temp file of 8-bit gray bytes and returns that file with the image size and EXIF
 * orientation. A recognizeText call hands the path to ImageTextRecognizer. A busy flag lets one
 * request run at a time, and any other request gets a busy error at once. Replies are posted back
 * to the main looper and dropped if the engine has detached, and any temp file left over is
 * deleted.
 */
package chat.chat99.qr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QrImageDecoderPlugin implements FlutterPlugin {
    public File cache;
    /**
     * Cleared on detach and read inside the posted main-thread callbacks, so it is volatile.
     */
    public volatile boolean attached;
    /**
     * Set by the handler before work is queued and cleared by the worker before it posts its
     * reply.
     */
    public final AtomicBoolean busy = new AtomicBoolean();
    public final Handler main = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Marks a size or memory limit, which is reported as tooLarge rather than invalidImage.
     */
    public static class LimitException extends Exception {
        private LimitException() {}
    }
    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        attached = true;
        cache = binding.getApplicationContext().getCacheDir();
        channel = new MethodChannel(binding.getBinaryMessenger(), "99chat/qr_image_decoder");
        channel.setMethodCallHandler((call, result) -> {
            boolean recognize = call.method.equals("recognizeText");
            if (!recognize && !call.method.equals("decode")) {
                result.notImplemented();
                return;
            }
            final String path = call.argument("path");
            if (path == null) {
                result.error("invalidImage", "Invalid image", null);
                return;
            }
            if (!busy.compareAndSet(false, true)) {
                result.error("busy", "Busy", null);
                return;
            }
            executor.execute(() -> {
                if (recognize) {
                    String recognizedText = null;
                    try {
                        recognizedText = ImageTextRecognizer.recognize(binding.getApplicationContext(), path);
                    } catch (Exception | OutOfMemoryError exception) {
                        // recognizedText stays null and is reported as textUnavailable.
                    }
                    // Cleared before posting, so a new request may start while this reply is still
                    // queued.
                    busy.set(false);
                    final String textResult = recognizedText;
                    main.post(() -> {
                        if (!attached) return;
                        if (textResult == null) {
                            result.error("textUnavailable", "Text recognition failed", null);
                        } else {
                            result.success(textResult);
                        }
                    });
                    return;
                }
                Map<String, Object> value = null;
                // Starts as tooLarge, so a LimitException or OutOfMemoryError keeps that code,
                // while any other exception sets invalidImage.
                String failureCode = "tooLarge";
                try {
                    value = decode(path);
                    failureCode = "invalidImage";
                } catch (LimitException | OutOfMemoryError limitError) {
                    // failureCode stays tooLarge.
                } catch (Exception exception) {
                    failureCode = "invalidImage";
                }
                busy.set(false);
                final Map<String, Object> finalValue = value;
                final String finalFailureCode = failureCode;
                main.post(() -> {
                    if (!attached) {
                        // After detach no caller will read the gray file, so it is deleted here.
                        if (finalValue != null) new File((String) finalValue.get("path")).delete();
                        return;
                    }
                    if (finalValue == null) result.error(finalFailureCode, "Image cannot be decoded", null); else result.success(finalValue);
                });
            });
        });
    }

    /**
     * Writes the image as headerless, row-major gray bytes (width times height of them) to a temp
     * file in the cache directory. It returns a map with the file path, width, height and EXIF
     * orientation. The pixels are left unrotated, and only the orientation value is passed on.
     */
    public final Map<String, Object> decode(String path) throws Exception {
        File input = new File(path);
        if (input.length() > 33554432L) throw new LimitException();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) throw new Exception();
        long pixels = (long) width * (long) height;
        // Same limits as ImageTextRecognizer: 16777216 pixels, 32768 on a side, and 8 bytes of
        // free heap per pixel.
        if (pixels > 16777216L || width > 32768 || height > 32768) throw new LimitException();
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (pixels * 8 > available) throw new LimitException();
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 makes getPixels return packed ARGB ints for the conversion below.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) throw new Exception();
        File luminance = null;
        try {
            luminance = File.createTempFile("qr-local-", ".lum", cache);
            try (FileOutputStream output = new FileOutputStream(luminance)) {
                // Working one row at a time keeps the extra buffers to width ints and width bytes.
                int[] row = new int[width];
                byte[] encoded = new byte[width];
                for (int y = 0; y < height; y++) {
                    bitmap.getPixels(row, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        int pixel = row[x];
                        int alpha = pixel >>> 24;
                        // Integer luma with weights 77, 150 and 29, which sum to 256, so the shift
                        // by 8 divides by 256. Pure white stays 255 and pure red gives 76.
                        int gray = ((((pixel >> 16) & 255) * 77
                                + ((pixel >> 8) & 255) * 150
                                + (pixel & 255) * 29) >> 8);
                        // Blends onto white by alpha. An opaque pixel keeps its gray, a fully
                        // transparent one becomes 255, and gray 0 at alpha 128 gives 127.
                        gray = (alpha * gray + (255 - alpha) * 255) / 255;
                        encoded[x] = (byte) gray;
                    }
                    output.write(encoded);
                }
            }
            HashMap<String, Object> result = new HashMap<>();
            result.put("path", luminance.getAbsolutePath());
            result.put("width", width);
            result.put("height", height);
            result.put("orientation", orientation);
            return result;
        } catch (Exception | OutOfMemoryError error) {
            // Deletes a partial temp file before rethrowing; the finally block still recycles the
            // bitmap.
            if (luminance != null) luminance.delete();
            throw error;
        } finally {
            bitmap.recycle();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // After this, posted replies are dropped, and queued work may still finish before the
        // executor thread ends.
        attached = false;
        channel.setMethodCallHandler(null);
        executor.shutdown();
    }
}
