// Stand-in for the Flutter engine's DartExecutor. No Dart VM can be had here: this messenger
// carries method calls in-process, and its public "Dart side" lets a caller play Dart: call a
// native channel, and see what native code sends.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DartExecutor implements BinaryMessenger {
  /** One call that native code sent to Dart. */
  public static final class Sent {
    public final String channel;
    public final MethodCall call;

    Sent(String channel, MethodCall call) {
      this.channel = channel;
      this.call = call;
    }

    @Override
    public String toString() {
      return channel + " " + call.method + " " + call.arguments;
    }
  }

  private static final class Registration {
    final MethodChannel.MethodCallHandler handler;
    final TaskQueue queue;

    Registration(MethodChannel.MethodCallHandler handler, TaskQueue queue) {
      this.handler = handler;
      this.queue = queue;
    }
  }

  private final Map<String, Registration> nativeHandlers = new ConcurrentHashMap<>();
  private final List<Sent> sent = new CopyOnWriteArrayList<>();
  private final List<ExecutorService> queues = new CopyOnWriteArrayList<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  @Override
  public TaskQueue makeBackgroundTaskQueue() {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    queues.add(executor);
    return executor::execute;
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
    if (handler == null) nativeHandlers.remove(channel);
    else nativeHandlers.put(channel, new Registration(handler, taskQueue));
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result callback) {
    sent.add(new Sent(channel, call));
    // The played Dart side registers no handlers, so a reply-wanting call is answered as Flutter
    // answers a method that Dart does not handle.
    if (callback != null) callback.notImplemented();
  }

  // ---- The Dart side ----

  /**
   * Dart calls a native channel. The handler runs on the calling thread (the platform thread in
   * the app), or on its channel's background queue; a channel with no handler answers
   * notImplemented, as a missing plugin does.
   */
  public void invokeNative(String channel, String method, Object arguments, MethodChannel.Result result) {
    Registration registration = nativeHandlers.get(channel);
    if (registration == null) {
      result.notImplemented();
      return;
    }
    MethodCall call = new MethodCall(method, arguments);
    if (registration.queue == null) registration.handler.onMethodCall(call, result);
    else registration.queue.execute(() -> registration.handler.onMethodCall(call, result));
  }

  /** Whether a native handler listens on the channel. */
  public boolean hasNativeHandler(String channel) {
    return nativeHandlers.containsKey(channel);
  }

  /** Every call native code has sent to Dart, in order. */
  public List<Sent> sentToDart() {
    return sent;
  }

  /** Stops the background queues; called when the engine is destroyed. */
  public void shutdown() {
    for (ExecutorService executor : queues) executor.shutdownNow();
  }
}
