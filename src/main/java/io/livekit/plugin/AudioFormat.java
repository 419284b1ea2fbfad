/*
 * Immutable value type holding bit depth, sample rate and channel count, with equality, hashing
 * and a readable string all based on those three ints.
 */
package io.livekit.plugin;

public final class AudioFormat {

    public final int bitsPerSample;
    public final int sampleRate;
    public final int numberOfChannels;

    public AudioFormat(int bitsPerSample, int sampleRate, int numberOfChannels) {
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.numberOfChannels = numberOfChannels;
    }

    public final int getBitsPerSample() {
        return this.bitsPerSample;
    }

    public final int getNumberOfChannels() {
        return this.numberOfChannels;
    }

    public final int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Equal only when all three fields match; null or an object of another type gives false.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AudioFormat)) {
            return false;
        }
        AudioFormat otherFormat = (AudioFormat) other;
        if (bitsPerSample != otherFormat.bitsPerSample) {
            return false;
        }

        if (sampleRate != otherFormat.sampleRate) {
            return false;
        }

        if (numberOfChannels != otherFormat.numberOfChannels) {
            return false;
        }

        return true;
    }

    /**
     * Combines the fields in declaration order with multiplier 31; Integer.hashCode returns the
     * int itself, so (16, 48000, 1) hashes to (16*31 + 48000)*31 + 1 = 1503377.
     */
    @Override
    public int hashCode() {
        int result = Integer.hashCode(bitsPerSample);
        result = 31 * result + Integer.hashCode(sampleRate);
        result = 31 * result + Integer.hashCode(numberOfChannels);
        return result;
    }

    @Override
    public String toString() {
        return "AudioFormat(bitsPerSample=" + bitsPerSample + ", sampleRate=" + sampleRate + ", numberOfChannels=" + numberOfChannels + ")";
    }
}
