/*
 * Keeps the app in the foreground with an ongoing call notification while TelecomCallBridge tracks
 * a live call. show() starts the service. Each start then reads the bridge's current record and
 * takes one of three paths: it stops when there is no call or the call is ending; it passes a
 * hang-up tapped in the notification to the bridge by token; or it posts a call notification that
 * opens the app's launch activity. Every notification uses the same id, so each start replaces the
 * one before.
 */
package io.openim.calling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

public final class CallForegroundService extends Service {
  /**
   * Notification id for every startForeground call and request code of the open-app PendingIntent;
   * the hang-up PendingIntent uses ID + 1.
   */
  private static final int ID = 7301;
  /**
   * Channel id; IMPORTANCE_LOW with no sound keeps the ongoing notification silent, and
   * re-creating a channel whose id already exists on each start does not fail.
   */
  private static final String CHANNEL = "openim_system_calls_v1";

  /**
   * On Android 8+ a service started this way must call startForeground promptly; onStartCommand
   * does so unless it handles hang-up.
   */
  public static void show(Context context) {
    Intent intent = new Intent(context, CallForegroundService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null record, or one marked ending, means there is no live call to show.
    TelecomCallBridge.Record record = TelecomCallBridge.record();
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
    // With no live call, stop rather than post a notification for it. A start from show() must
    // still reach startForeground, so a bare notification goes up first.
    if (record == null || record.ending) {
      startForeground(ID, NotificationBuilderHelper.create(this, CHANNEL).setSmallIcon(getApplicationInfo().icon).build());
      stopSelf();
      return START_NOT_STICKY;
    }
    // Hang-up action sent from the notification.
    if (intent != null && "end".equals(intent.getAction())) {
      TelecomCallBridge.hangup(intent.getStringExtra("token"));
      return START_NOT_STICKY;
    }
    // Tapping the notification brings up the app's launch activity; FLAG_UPDATE_CURRENT keeps one
    // PendingIntent per request code and refreshes its contents.
    PendingIntent activity = PendingIntent.getActivity(this, ID,
        getPackageManager().getLaunchIntentForPackage(getPackageName()),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The data URI carries the token so intents for different calls differ under
    // Intent.filterEquals, which ignores extras; otherwise calls would share one PendingIntent and
    // FLAG_UPDATE_CURRENT would overwrite its token extra.
    PendingIntent hangup = PendingIntent.getService(this, ID + 1,
        new Intent(this, CallForegroundService.class)
            .setAction("end")
            .setData(Uri.parse("openim-call:" + record.token))
            .putExtra("token", record.token),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = NotificationBuilderHelper.create(this, CHANNEL)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle(record.name)
        .setContentText(record.video ? "Video call" : "Audio call")
        .setContentIntent(activity)
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false);
    // CallStyle exists from Android 12 and draws its own hang-up button from the hangup intent;
    // older versions get a plain action instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setStyle(Notification.CallStyle.forOngoingCall(
          PersonBuilderHelper.create().setName(record.name).build(), hangup));
    } else {
      builder.addAction(new Notification.Action.Builder(null, "Hang up", hangup).build());
    }
    // A foreground service type can only be passed from Android 10; the phone-call type matches
    // this service's role.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    } else {
      startForeground(ID, builder.build());
    }
    // Not sticky, so after the process is killed the system does not restart the service with a
    // null intent.
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onDestroy() {
    // Passing true also removes the call notification when leaving the foreground state.
    stopForeground(true);
    super.onDestroy();
  }
}
