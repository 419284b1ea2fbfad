/*
 * Maps three permission-related string names to integer resource ids held in static, non-final
 * fields.
 */
package video.api.flutter.livestream;

public final class R$string {
  public static int camera_permission_required_message = 2131755047;
  
  public static int permission_required = 2131755110;

  public static int record_audio_permission_required_message = 2131755113;
}
