// Stand-in for MediaPipe's FaceLandmarker, a face-landmark model that no registry here serves. It runs no
// model: the "face" is the part of the frame whose colour differs from the top-left pixel, and the mesh is
// spread evenly over the ellipse inside that part's bounds. A frame of one colour has no face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceLandmarker implements AutoCloseable {
    /** Points in the model's face mesh. */
    static final int MESH_POINTS = 478;
    private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));

    private final FaceLandmarkerOptions options;
    private boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    /**
     * No model file is loaded and the context goes unused, so a wrong model path never fails here
     * as it would in MediaPipe.
     */
    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        return new FaceLandmarker(options);
    }

    /**
     * The timestamp is ignored, whereas MediaPipe's video mode throws when timestamps do not
     * increase from one call to the next.
     */
    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("FaceLandmarker is closed");
        Bitmap bitmap = image.getBitmap();
        if (bitmap == null) throw new IllegalArgumentException("image is closed");
        if (options.numFaces < 1) return new FaceLandmarkerResult(Collections.emptyList());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int background = pixels[0];
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] == background) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) return new FaceLandmarkerResult(Collections.emptyList());
        float cx = (left + right + 1) / 2f / w;
        float cy = (top + bottom + 1) / 2f / h;
        float rx = (right - left + 1) / 2f / w;
        float ry = (bottom - top + 1) / 2f / h;
        List<NormalizedLandmark> face = new ArrayList<>(MESH_POINTS);
        for (int i = 0; i < MESH_POINTS; i++) {
            double r = Math.sqrt((i + 0.5) / MESH_POINTS);
            double a = i * GOLDEN_ANGLE;
            face.add(new NormalizedLandmark(
                    cx + (float) (r * Math.cos(a)) * rx, cy + (float) (r * Math.sin(a)) * ry));
        }
        return new FaceLandmarkerResult(Collections.singletonList(face));
    }

    @Override
    public void close() {
        closed = true;
    }

    public static class FaceLandmarkerOptions {
        final int numFaces;

        private FaceLandmarkerOptions(int numFaces) {
            this.numFaces = numFaces;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** No model runs here, so only the face count changes what it answers. */
        public static class Builder {
            private int numFaces = 1;

            public Builder setBaseOptions(BaseOptions value) {
                return this;
            }

            public Builder setRunningMode(RunningMode value) {
                return this;
            }

            public Builder setNumFaces(int value) {
                numFaces = value;
                return this;
            }

            public Builder setMinFaceDetectionConfidence(float value) {
                return this;
            }

            public Builder setMinFacePresenceConfidence(float value) {
                return this;
            }

            public Builder setMinTrackingConfidence(float value) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(numFaces);
            }
        }
    }
}
