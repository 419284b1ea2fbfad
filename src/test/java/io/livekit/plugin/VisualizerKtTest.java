/*
 * Pins the audio visualizer helpers with worked numbers. They turn FFT value pairs into normalized
 * bars and update the caller's previous-band array. They also reorder bands so the first sits in
 * the middle, and ease between two values.
 */
package io.livekit.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class VisualizerKtTest {
    @Test
    public void fftPairsBecomeBarsAndUpdatePreviousBands() {
        // The 7s are overwritten, not blended, as the expected previous values show.
        float[] previous = {7f, 7f};
        // Pairs (3,4) and (6,8) have magnitudes 5 and 10. Bar 0 spans indexes 0..4, bar 1 spans 4..7.
        float[] bars = VisualizerKt.calculateAmplitudeBarsFromFFT(
                Arrays.asList(3f, 4f, 0f, 0f, 6f, 8f, 0f, 0f), previous, 2);
        // previous receives the raw band values 1.25 and 3.33, replacing the 7s.
        assertArrayEquals(new float[] {5f / 4, 10f / 3}, previous, 1e-5f);
        // Bars map each band through (v - 0.1) / 7.9, so 0.1 becomes 0 and 8 becomes 1; 1.25 gives
        // about 0.146.
        assertArrayEquals(new float[] {(1.25f - 0.1f) / 7.9f, (10f / 3 - 0.1f) / 7.9f}, bars, 1e-5f);

        // Loud input is capped at 1 and silence at 0.
        bars = VisualizerKt.calculateAmplitudeBarsFromFFT(Arrays.asList(90f, 0f, 0f, 0f), previous, 2);
        // The band holding magnitude 90 maps far above 1, and the zero pair maps to -0.1 / 7.9, so
        // clamping yields exactly 1 and 0.
        assertArrayEquals(new float[] {1f, 0f}, bars, 0f);
    }

    @Test
    public void emptyInputGivesZeroBarsAndKeepsPreviousBands() {
        float[] previous = {0.5f, 0.7f, 0.9f};
        // With no FFT data the result still has one zero bar per band, and previous is left
        // unchanged.
        assertArrayEquals(new float[3],
                VisualizerKt.calculateAmplitudeBarsFromFFT(Collections.emptyList(), previous, 3), 0f);
        assertArrayEquals(new float[] {0.5f, 0.7f, 0.9f}, previous, 0f);
    }

    @Test
    public void centerBandsPutsTheFirstBandInTheMiddle() {
        // Bands alternate outward from the middle: odd indexes go left and even ones right, so 1
        // sits left of 0 and 3 left of 1; with four bands the first lands at index 2.
        assertArrayEquals(new float[] {3, 1, 0, 2, 4},
                VisualizerKt.centerBands(new float[] {0, 1, 2, 3, 4}), 0f);
        assertArrayEquals(new float[] {3, 1, 0, 2},
                VisualizerKt.centerBands(new float[] {0, 1, 2, 3}), 0f);
    }

    @Test
    public void smoothTransitionEasesBetweenTheValues() {
        // The values fit a cubic ease-in-out: at t = 0.25 the fraction is 4 · 0.25³ = 0.0625,
        // giving 2 + 2 · 0.0625 = 2.125, and 0.75 mirrors it to 3.875.
        assertEquals(2f, VisualizerKt.smoothTransition(2f, 4f, 0f), 0f);
        assertEquals(2.125f, VisualizerKt.smoothTransition(2f, 4f, 0.25f), 1e-6f);
        assertEquals(3f, VisualizerKt.smoothTransition(2f, 4f, 0.5f), 1e-6f);
        assertEquals(3.875f, VisualizerKt.smoothTransition(2f, 4f, 0.75f), 1e-6f);
        assertEquals(4f, VisualizerKt.smoothTransition(2f, 4f, 1f), 0f);
    }
}
