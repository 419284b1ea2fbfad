// Stand-in for the Flutter engine's BinaryMessenger. The engine can't be had here; this one
// carries method calls in-process, with no byte codec, between channels and the played Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** A queue whose handlers run one at a time on a background thread. */
  interface TaskQueue {
    void execute(Runnable task);
  }

  TaskQueue makeBackgroundTaskQueue();

  /** Sets (or with null clears) the native handler of a channel. */
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue);

  /** Native to Dart: hands a call to the Dart side of a channel. */
  void send(String channel, MethodCall call, MethodChannel.Result callback);
}
