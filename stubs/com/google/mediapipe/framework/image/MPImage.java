// Stand-in for MediaPipe's MPImage (a face-landmark model's input image), which no registry here serves.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage implements AutoCloseable {
    private Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The pixels the stand-in landmarker reads; null once closed. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void close() {
        // The caller owns the bitmap, so closing only lets go of it.
        bitmap = null;
    }
}
