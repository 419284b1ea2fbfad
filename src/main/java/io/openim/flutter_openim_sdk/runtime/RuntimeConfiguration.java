/*
 * Decides whether two JSON configuration strings are equivalent by comparing only seven keys; all
 * other keys are ignored.
 */
package io.openim.flutter_openim_sdk.runtime;

import org.json.JSONObject;

public final class RuntimeConfiguration {
  private RuntimeConfiguration() {}

  public static boolean matches(String current, String requested) {
    try {
      JSONObject left = new JSONObject(current);
      JSONObject right = new JSONObject(requested);
      String[] keys = {"platformID","apiAddr","wsAddr","dataDir","isNeedEncryption","isCompression","systemType"};
      // Values compare as strings, so a key absent on both sides matches. Any parse failure,
      // including null input, counts as different.
      for (String key : keys) if (!String.valueOf(left.opt(key)).equals(String.valueOf(right.opt(key)))) return false;
      return true;
    } catch (Exception error) {
      return false;
    }
  }
}
