package io.flutter.plugins.videoplayer;

import java.util.Map;

/** Reads the internal local-playback flag from request headers. */
public abstract class LocalPlaybackHeader {
  private static final String FLAG = "X-99Chat-Local-Live-Playback";

  /** Removes the internal flag from the headers and reports whether it was set to "1". */
  public static boolean consume(Map<String, String> headers) {
    // remove strips the flag so it is not sent with the request. If it is absent or has any value
    // other than "1", the result is false.
    return "1".equals(headers.remove(FLAG));
  }
}
