/*
 * Collects named durations into one process-wide session at a time. start opens it, record and
 * sleep add to it from any thread, and finish closes it and turns each metric into a map of total
 * milliseconds, count and histogram fields. Recording with no open session is dropped. Recording
 * uses atomics and a concurrent map without locking, and only start and finish synchronize on the
 * class.
 */
package io.openim.media.video.timing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoTimingStats {

  private static final AtomicLong sequence = new AtomicLong();
  /**
   * volatile so recording threads see a session opened or closed by another thread without taking
   * the lock.
   */
  private static volatile Session active;

  public static long start() {
    synchronized (VideoTimingStats.class) {
      // Only one session runs at a time, so a second start gets -1 and the first keeps running.
      if (active != null) return -1;
      active = new Session();
      return active.id;
    }
  }

  /**
   * started is a System.nanoTime value, and the elapsed time goes to whichever session is active
   * right now.
   */
  public static void record(String operation, long started) {
    record(active, operation, System.nanoTime() - started);
  }

  public static void sleep(long milliseconds) throws InterruptedException {
    // The session is read before sleeping, so the sleep is charged to it even if finish runs
    // meanwhile.
    Session session = active;
    long started = System.nanoTime();
    try {
      Thread.sleep(milliseconds);
    } finally {
      if (session != null) {
        // Done in finally, so an interrupted sleep still adds its requested and actual time.
        session.requestedMs.addAndGet(milliseconds);
        record(session, "idle_sleep", System.nanoTime() - started);
      }
    }
  }

  /**
   * The id must match the active session; a wrong or stale id gets null and leaves the session
   * running.
   */
  public static synchronized Map<String, Object> finish(long id) {
    Session session = active;
    if (session == null || session.id != id) return null;
    active = null;

    Map<String, Object> output = new LinkedHashMap<>();
    for (Map.Entry<String, Metric> entry : session.metrics.entrySet()) {
      Map<String, Object> item = new LinkedHashMap<>();
      // Integer division truncates, so a total of 999,999 ns reports 0 ms.
      item.put("durationMs", entry.getValue().nanos.get() / 1_000_000L);
      item.put("count", entry.getValue().count.get());
      entry.getValue().distribution.appendTo(item);
      output.put(entry.getKey(), item);
    }
    // These two entries are added last, so they overwrite any recorded metric of the same name.
    output.put("session_wall", metric((System.nanoTime() - session.started) / 1_000_000L, 1));
    output.put("idle_requested", metric(session.requestedMs.get(), 1));
    return output;
  }

  private static void record(Session session, String operation, long nanos) {
    if (session == null) return;
    try {
      Metric metric = session.metrics.computeIfAbsent(operation, key -> new Metric());
      // A negative duration adds 0 to the total but still counts as a sample.
      metric.nanos.addAndGet(Math.max(0, nanos));
      metric.count.incrementAndGet();
      metric.distribution.add(nanos);
    } catch (RuntimeException ignored) {
      // Failures while recording are ignored.
    }
  }

  private static Map<String, Object> metric(long durationMs, long count) {
    Map<String, Object> item = new LinkedHashMap<>();
    item.put("durationMs", durationMs);
    item.put("count", count);
    return item;
  }

  public static final class Session {
    final long id = sequence.incrementAndGet();
    final long started = System.nanoTime();
    final ConcurrentHashMap<String, Metric> metrics = new ConcurrentHashMap<>();
    final AtomicLong requestedMs = new AtomicLong();

    private Session() {}
  }

  public static final class Metric {
    final AtomicLong nanos = new AtomicLong();
    final AtomicLong count = new AtomicLong();
    final VideoTimingDistribution distribution = new VideoTimingDistribution();

    private Metric() {}
  }
}
