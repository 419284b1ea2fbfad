// Stand-in for the Flutter engine's io.flutter.Log: the engine can't be had here, so it writes to
// android.util.Log, as the engine does.
package io.flutter;

public final class Log {
  private Log() {}

  public static void w(String tag, String message) {
    android.util.Log.w(tag, message);
  }

  public static void w(String tag, String message, Throwable t) {
    android.util.Log.w(tag, message, t);
  }

  public static void e(String tag, String message) {
    android.util.Log.e(tag, message);
  }

  public static void e(String tag, String message, Throwable t) {
    android.util.Log.e(tag, message, t);
  }
}
