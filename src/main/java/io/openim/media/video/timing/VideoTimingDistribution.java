/*
 * Keeps a lock-free histogram of durations in microsecond buckets, with doubling bounds from 100
 * to 1,024,000 µs plus an overflow bucket. It also tracks the maximum and a count of samples over
 * 16 ms. It reports p95 coarsely, as the bounds of the bucket that holds it.
 */
package io.openim.media.video.timing;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public final class VideoTimingDistribution {

  private static final long[] UPPER_US = {
      100, 250, 500, 1000, 2000, 4000, 8000, 16000, 32000, 64000,
      128000, 256000, 512000, 1024000
  };
  /**
   * Bucket i counts values above the previous bound and at most UPPER_US[i], and the last index
   * holds everything over 1,024,000 µs.
   */
  private final AtomicLongArray buckets =
      new AtomicLongArray(UPPER_US.length + 1);
  private final AtomicLong maximum = new AtomicLong();
  private final AtomicLong over16ms = new AtomicLong();

  public void add(long nanos) {
    long safe = Math.max(0, nanos);
    // Clamps negatives to 0, then rounds up to whole microseconds: 1,500 ns gives 2 µs and 2,000
    // ns also gives 2 µs.
    long us = safe / 1000L + (safe % 1000L == 0L ? 0 : 1);
    maximum.accumulateAndGet(us, Math::max);
    // Compared in nanoseconds, so exactly 16 ms is not counted.
    if (safe > 16_000_000L) over16ms.incrementAndGet();
    int index = 0;
    while (index < UPPER_US.length && us > UPPER_US[index]) index++;
    buckets.incrementAndGet(index);
  }

  public void appendTo(Map<String, Object> output) {
    long total = 0;
    for (int i = 0; i < buckets.length(); i++) total += buckets.get(i);
    if (total == 0) return;

    // Targets 95% of samples rounded up, since total / 20 floors: for 30 samples, 30 - 1 = 29.
    long target = total - total / 20;
    long running = 0;
    int bucket = 0;
    while (bucket < buckets.length()) {
      running += buckets.get(bucket);
      if (running >= target) break;
      bucket++;
    }

    long lower = bucket == 0 ? 0 : UPPER_US[bucket - 1];
    // For the overflow bucket the upper bound is the observed maximum.
    long upper = bucket < UPPER_US.length ? UPPER_US[bucket] : maximum.get();
    output.put("maxUs", maximum.get());
    output.put("p95LowerUs", lower);
    output.put("p95UpperUs", upper);
    output.put("over16ms", over16ms.get());
  }
}
