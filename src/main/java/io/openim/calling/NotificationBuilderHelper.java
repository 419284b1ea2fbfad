/*
 * Creates a Notification.Builder bound to the given notification channel id.
 */
package io.openim.calling;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderHelper {
  public static Notification.Builder create(Context context, String channel) {
    return new Notification.Builder(context, channel);
  }
}
