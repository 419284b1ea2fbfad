/*
 * Holds one set of audio publishing settings: start bitrate, sample rate, channel mode and two
 * audio-processing switches, fixed at construction. The fields are public and final and are also
 * exposed through getters. equals, hashCode and toString each use the same five fields, so
 * instances with matching values compare equal and hash alike.
 */
package video.api.flutter.livestream;

public final class PublishingAudioConfig {
  public final int startBitrate;

  public final int sampleRate;

  public final boolean stereo;

  public final boolean enableNoiseSuppressor;

  public final boolean enableEchoCanceler;

  /**
   * No range or sign checks are made, so zero or negative bitrates and sample rates are stored as
   * given.
   */
  public PublishingAudioConfig(int startBitrate, int sampleRate, boolean stereo,
      boolean enableNoiseSuppressor, boolean enableEchoCanceler) {
    this.startBitrate = startBitrate;
    this.sampleRate = sampleRate;
    this.stereo = stereo;
    this.enableNoiseSuppressor = enableNoiseSuppressor;
    this.enableEchoCanceler = enableEchoCanceler;
  }

  public final int getSampleRate() {
    return sampleRate;
  }

  public final int getStartBitrate() {
    return startBitrate;
  }

  public final boolean getEnableEchoCanceler() {
    return enableEchoCanceler;
  }

  public final boolean getEnableNoiseSuppressor() {
    return enableNoiseSuppressor;
  }

  public final boolean getStereo() {
    return stereo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // This test also returns false when o is null, so no null check is needed before the cast.
    if (!(o instanceof PublishingAudioConfig))
      return false;
    PublishingAudioConfig
        config =
        (PublishingAudioConfig) o;
    if (this.startBitrate != config.startBitrate)
      return false;
    if (this.sampleRate != config.sampleRate)
      return false;
    if (this.stereo != config.stereo)
      return false;
    if (this.enableNoiseSuppressor != config.enableNoiseSuppressor)
      return false;
    return this.enableEchoCanceler == config.enableEchoCanceler;
  }

  @Override
  public int hashCode() {
    // Folds the fields in declaration order with multiplier 31; reordering these steps changes
    // every hash value.
    int result = Integer.hashCode(this.startBitrate);
    result = 31 * result + Integer.hashCode(this.sampleRate);
    result = 31 * result + Boolean.hashCode(this.stereo);
    result = 31 * result + Boolean.hashCode(this.enableNoiseSuppressor);
    return 31 * result + Boolean.hashCode(this.enableEchoCanceler);
  }

  @Override
  public String toString() {
    return "PublishingAudioConfig(startBitrate=" + startBitrate
        + ", sampleRate=" + sampleRate
        + ", stereo=" + stereo
        + ", enableNoiseSuppressor=" + enableNoiseSuppressor
        + ", enableEchoCanceler=" + enableEchoCanceler + ")";
  }
}
