/*
 * Static helpers for an audio visualizer: calculateAmplitudeBarsFromFFT turns FFT values into bars
 * scaled to 0..1 while writing into a caller-owned previousBands array, centerBands moves the
 * first values to the middle, and smoothTransition interpolates along the curve from
 * easeInOutCubic.
 */
package io.livekit.plugin;

import java.util.List;

import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

public abstract class VisualizerKt {
    /**
     * Alternates placing values right and left of the middle: five bands b0..b4 become [b3, b1,
     * b0, b2, b4]; an empty array gives an empty array.
     */
    public static final float[] centerBands(float[] bands) {
        float[] sortedBands = new float[bands.length];
        int leftIndex = bands.length / 2;
        int rightIndex = leftIndex;

        for (int i = 0; i < bands.length; ++i) {
            float band = bands[i];
            if (i % 2 == 0) {
                sortedBands[rightIndex++] = band;
            } else {
                sortedBands[--leftIndex] = band;
            }
        }

        return sortedBands;
    }

    public static final float smoothTransition(float from, float to, float progress) {
        float easedProgress = easeInOutCubic(progress);
        return from + (to - from) * easedProgress;
    }

    /**
     * Both halves give 0.5 at x = 0.5, so the curve is continuous; x = 0.25 gives 0.0625 and x =
     * 0.75 gives 0.9375.
     */
    public static final float easeInOutCubic(float x) {
        return x < 0.5D ? 4.0F * x * x * x : 1.0F - (float) Math.pow(2.0F - 2.0F * x, 3.0D) / 2.0F;
    }

    public static final float[] calculateAmplitudeBarsFromFFT(List<Float> fftResult, float[] previousBands, int barsCount) {
        float[] amplitudeBars = new float[barsCount];
        // An empty FFT result returns all zeros and leaves previousBands unchanged.
        if (fftResult.isEmpty()) {
            return amplitudeBars;
        } else {
            for (int i = 0; i < barsCount; ++i) {
                float amplitude = 0.0F;
                // Each bar takes an equal share of the list, doubled to an even index, because
                // values are read as consecutive pairs with magnitude sqrt(a² + b²); with 8 values
                // and 2 bars the ranges are 0..4 and 4..7, summing the pairs at 0, 2 and at 4, 6.
                int startFreqIndex = RangesKt.coerceIn((int) Math.rint(fftResult.size() / 2.0F * i / barsCount) * 2, 0, fftResult.size() - 1);
                int endFreqIndex = RangesKt.coerceIn((int) Math.rint(fftResult.size() / 2.0F * (i + 1) / barsCount) * 2, 0, fftResult.size() - 1);
                IntProgression progression = RangesKt.step(RangesKt.until(startFreqIndex, endFreqIndex), 2);
                int index = progression.getFirst();
                int last = progression.getLast();
                int step = progression.getStep();
                if (step > 0 && index <= last || step < 0 && last <= index) {
                    while (true) {
                        amplitude += (float) Math.sqrt(Math.pow(fftResult.get(index).floatValue(), 2.0D) + Math.pow(fftResult.get(index + 1).floatValue(), 2.0D));
                        if (index == last) {
                            break;
                        }

                        index += step;
                    }
                }

                // Divides by the index span, 4 and 3 in that example; an empty span gives 0.
                float normalizedAmplitude = endFreqIndex != startFreqIndex ? amplitude / (endFreqIndex - startFreqIndex) : 0.0F;

                // Subtracting previousBands[i] and adding the new value leaves previousBands[i]
                // equal to the normalized amplitude; the array needs at least barsCount entries.
                previousBands[i] += normalizedAmplitude - previousBands[i] / 1.0F;

                // Clamps to 0.1..8 and rescales to 0..1, so 4.05 becomes 3.95 / 7.9 = 0.5.
                amplitudeBars[i] = (RangesKt.coerceIn(previousBands[i], 0.1F, 8.0F) - 0.1F) / (8.0F - 0.1F);

            }

            return amplitudeBars;
        }
    }
}
