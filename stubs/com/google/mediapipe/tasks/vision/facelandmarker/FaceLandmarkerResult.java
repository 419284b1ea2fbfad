// Stand-in for MediaPipe's FaceLandmarkerResult (the face-landmark model's output), which no registry here serves.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

public class FaceLandmarkerResult {
    private final List<List<NormalizedLandmark>> faceLandmarks;

    FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
        this.faceLandmarks = faceLandmarks;
    }

    /** One list of points per face found. */
    public List<List<NormalizedLandmark>> faceLandmarks() {
        return faceLandmarks;
    }
}
