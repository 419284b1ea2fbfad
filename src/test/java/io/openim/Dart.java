package io.openim;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/** Plays the Dart side over the stand-in engine: calls a native channel and waits for its answer. */
public final class Dart {
  /** What a native handler answered: a value, an error, or notImplemented. */
  public static final class Answer {
    public boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    @Override
    public String toString() {
      return errorCode != null ? "error " + errorCode + ": " + errorMessage
          : notImplemented ? "notImplemented" : String.valueOf(value);
    }
  }

  private final DartExecutor executor;

  public Dart(DartExecutor executor) {
    this.executor = executor;
  }

  /** Calls the method and runs the main looper until the answer arrives, for at most 10 s. */
  public Answer call(String channel, String method, Object arguments) {
    Answer answer = new Answer();
    executor.invokeNative(channel, method, arguments, new MethodChannel.Result() {
      @Override public void success(Object result) {
        synchronized (answer) { answer.value = result; answer.done = true; }
      }

      @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
        synchronized (answer) { answer.errorCode = errorCode; answer.errorMessage = errorMessage; answer.done = true; }
      }

      @Override public void notImplemented() {
        synchronized (answer) { answer.notImplemented = true; answer.done = true; }
      }
    });
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      synchronized (answer) {
        if (answer.done) return answer;
      }
      if (System.currentTimeMillis() > deadline) throw new AssertionError(channel + " " + method + " gave no answer");
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The value of a successful call; fails on an error or notImplemented. */
  public Object value(String channel, String method, Object arguments) {
    Answer answer = call(channel, method, arguments);
    if (answer.errorCode != null || answer.notImplemented) throw new AssertionError(method + ": " + answer);
    return answer.value;
  }

  /** The calls native code sent to Dart on a channel so far, in order, as "method" entries. */
  public List<DartExecutor.Sent> sent(String channel) {
    shadowOf(Looper.getMainLooper()).idle();
    List<DartExecutor.Sent> matched = new ArrayList<>();
    for (DartExecutor.Sent sent : executor.sentToDart()) if (sent.channel.equals(channel)) matched.add(sent);
    return matched;
  }
}
