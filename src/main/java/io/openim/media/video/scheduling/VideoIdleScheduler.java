/*
 * Tracks, per thread, whether the current processing step dropped a frame and which codec queues
 * came back empty. It uses that to decide whether an idle sleep is skipped or taken, and labels
 * each sleep by its cause in VideoTimingStats. A loop calls enter once, then beginStep each
 * iteration, renderDecision and codecEmpty as work happens, sleep when idle, and exit at the end.
 * Without enter, every call does nothing except sleep, which still sleeps under the
 * "idle_sleep_unscoped" label.
 */
package io.openim.media.video.scheduling;

import io.openim.media.video.timing.VideoTimingStats;

public final class VideoIdleScheduler {

  /**
   * Holds the per-thread state; it is null until the thread calls enter and again after exit.
   */
  private static final ThreadLocal<State> local = new ThreadLocal<>();
  /**
   * Caps skipped sleeps in a row: with consecutive counting from 0, a thread that drops every step
   * skips 32 sleeps and takes the 33rd, which resets the count.
   */
  private static final int MAX_SKIPPED_WAITS = 32;

  private VideoIdleScheduler() {}

  public static void enter() {
    local.set(new State());
  }

  public static void exit() {
    local.remove();
  }

  public static void beginStep() {
    State state = local.get();
    if (state != null) {
      state.dropped = false;
      state.empty = 0;
    }
  }

  public static void renderDecision(boolean rendered) {
    State state = local.get();
    if (state != null && !rendered) {
      state.dropped = true;
      VideoTimingStats.record("idle_drop_consumed", System.nanoTime());
    }
  }

  /**
   * Reasons are bit flags (1, 2, 4 or 8 from VideoCodecTiming), so OR-ing keeps every empty queue
   * seen in the step, e.g. 1 | 2 = 3.
   */
  public static void codecEmpty(int reason) {
    State state = local.get();
    if (state != null) state.empty |= reason;
  }

  public static void sleep(long timeoutMillis) throws InterruptedException {
    if (timeoutMillis < 0) throw new IllegalArgumentException("timeout value is negative");
    if (Thread.interrupted()) throw new InterruptedException();

    State state = local.get();
    // A drop in this step skips the sleep and consumes the drop flag, and consecutive counts the
    // skips until a real sleep resets it.
    if (state != null && state.dropped && state.consecutive < MAX_SKIPPED_WAITS) {
      state.consecutive++;
      state.dropped = false;
      VideoTimingStats.record("idle_avoided_after_drop", System.nanoTime());
      return;
    }

    // Label precedence is no state first, then a drop that hit the skip cap, then the empty-queue
    // mask.
    String reason =
        state == null ? "idle_sleep_unscoped"
        : state.dropped ? "idle_sleep_after_drop_yield"
        : emptyReason(state.empty);
    if (state != null) {
      state.consecutive = 0;
      state.dropped = false;
    }

    long started = System.nanoTime();
    try {
      VideoTimingStats.sleep(timeoutMillis);
    } finally {
      VideoTimingStats.record(reason, started);
    }
  }

  /**
   * Only single-bit masks get a specific label, so 3 (decoder input and output both empty) falls
   * to the default.
   */
  private static String emptyReason(int mask) {
    switch (mask) {
      case 0:
        return "idle_sleep_no_progress";
      case 1:
        return "idle_sleep_decoder_input_empty";
      case 2:
        return "idle_sleep_decoder_output_empty";
      case 4:
        return "idle_sleep_encoder_input_empty";
      case 8:
        return "idle_sleep_encoder_output_empty";
      default:
        return "idle_sleep_multiple_codec_empty";
    }
  }

  public static final class State {
    int consecutive;
    int empty;
    boolean dropped;

    private State() {}
  }
}
