/*
 * Runs on-device Latin text recognition on an image file and returns all the recognized text as
 * one string. It first rejects files whose size, pixel dimensions or needed heap go past fixed
 * limits. The call blocks until recognition finishes, so it must not run on the main thread.
 */
package chat.chat99.qr;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public abstract class ImageTextRecognizer {
    public static String recognize(Context context, String path)
            throws IOException, ExecutionException, InterruptedException {
        File file = new File(path);
        // Rejects paths that are not regular files, and files over 33554432 bytes (32 MiB).
        if (!file.isFile() || file.length() > 33554432L) {
            throw new IllegalArgumentException("Invalid image");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads width and height without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (width <= 0 || height <= 0 || width > 32768 || height > 32768) {
            throw new IllegalArgumentException("Image too large");
        }
        long pixels = (long) width * (long) height;
        // Allows at most 16777216 pixels and needs 8 bytes of free heap per pixel; for example
        // 3000 x 2000 needs 48,000,000 bytes.
        if (pixels > 16777216L || pixels * 8 > available) {
            throw new IllegalArgumentException("Image too large");
        }
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        try {
            Task<Text> task = recognizer.process(InputImage.fromFilePath(context, Uri.fromFile(file)));
            // Tasks.await rethrows a failed task as ExecutionException, and the recognizer is
            // closed either way.
            return Tasks.await(task).getText();
        } finally {
            recognizer.close();
        }
    }
}
