// Stand-in for MediaPipe's RunningMode (how a vision task is fed frames), which no registry here serves.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    VIDEO
}
