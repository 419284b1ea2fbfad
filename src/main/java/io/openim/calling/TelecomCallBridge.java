/*
 * Connects a Flutter method channel to Android Telecom so that one VoIP call at a time appears as
 * a system call. Dart's "incoming" or "outgoing" call registers the phone account, stores a Record
 * in the static current slot and asks Telecom to add or place the call. When create is called with
 * the matching token, it builds the Connection and completes the pending admission result. Later
 * channel calls must match current's token, account and room, and system callbacks go back to Dart
 * through emit. finish is the one teardown path and clears current.
 */
package io.openim.calling;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class TelecomCallBridge {

  /**
   * Holds the state of one call. The admission result is answered once, guarded by admitted, and
   * ending blocks later events and repeated teardown.
   */
  public static final class Record {
    final Context context;
    final String account;
    final String room;
    final String token;
    final String peer;
    final String name;
    final boolean video;
    final boolean incoming;
    final MethodChannel.Result admission;
    Connection connection;
    Runnable expiry;
    boolean admitted;
    boolean connected;
    boolean answering;
    boolean ending;

    public Record(Context context, Map<?, ?> args, boolean incoming, MethodChannel.Result admission) {
      // Keeps the application context, so the record does not depend on the Activity that started
      // the call.
      this.context = context.getApplicationContext();
      account = text(args, "accountID");
      room = text(args, "roomID");
      token = text(args, "token");
      peer = text(args, "peerUserID");
      String displayName = text(args, "peerName");
      // An empty or missing peerName falls back to the peer id; for example, peerName "" with
      // peerUserID "u42" gives name "u42".
      name = displayName.isEmpty() ? peer : displayName;
      // Only a real Boolean true counts; the string "true" or a missing value gives false.
      video = Boolean.TRUE.equals(args.get("video"));
      this.incoming = incoming;
      this.admission = admission;
    }
  }

  /**
   * Runs expiry timers and the admission completion on the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static TelecomCallBridge bridge;
  /**
   * The single active call, or null when idle; every entry point compares against it to ignore
   * stale records.
   */
  private static Record current;

  private final MethodChannel channel;
  private final Activity activity;

  public TelecomCallBridge(Activity activity, BinaryMessenger messenger) {
    this.activity = activity;
    channel = new MethodChannel(messenger, "openim_android_telecom");
    bridge = this;
    channel.setMethodCallHandler((call, result) -> {
      try {
        // Any method, including initialize, fails here below API 26, and the catch below reports
        // it as telecom_unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw new IllegalStateException("Android 8+ is required for system calling");
        if ("initialize".equals(call.method)) {
          register(activity);
          result.success(enabled(activity));
          return;
        }
        if ("openSettings".equals(call.method)) {
          activity.startActivity(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS));
          result.success(null);
          return;
        }
        // Non-map arguments become an empty map, so text returns "" and the identity check below
        // fails.
        Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : new HashMap<>();
        if ("incoming".equals(call.method) || "outgoing".equals(call.method)) {
          start(args, "incoming".equals(call.method), result);
          return;
        }
        Record record = current;
        // Every remaining method needs a live call with the same token, account and room; a stale
        // or mismatched request gets false rather than an error.
        if (record == null || !record.token.equals(text(args, "token"))
            || !record.account.equals(text(args, "accountID")) || !record.room.equals(text(args, "roomID"))) {
          result.success(false);
          return;
        }
        switch (call.method) {
          case "connected":
            record.connected = true;
            // Cancels the expiry so the timer cannot tear down a connected call.
            MAIN.removeCallbacks(record.expiry);
            record.connection.setActive();
            CallForegroundService.show(record.context);
            result.success(true);
            break;
          case "transport":
            MAIN.removeCallbacks(record.expiry);
            // Only incoming calls go active here; an outgoing call stays dialing until
            // "connected".
            if (record.incoming) record.connection.setActive();
            if (record.video) openApp(record);
            CallForegroundService.show(record.context);
            result.success(true);
            break;
          case "microphone":
            CallAudioState audio = record.connection.getCallAudioState();
            // Disabling always reports true, while enabling reports true only if Telecom says the
            // call is not muted; for example, enabled true with a muted or null state gives false.
            result.success(!Boolean.TRUE.equals(args.get("enabled")) || (audio != null && !audio.isMuted()));
            break;
          case "speaker":
            CallAudioState audioState = record.connection.getCallAudioState();
            // Turning the speaker off picks Bluetooth when the route mask offers it, otherwise
            // wired headset or earpiece.
            int fallback = audioState != null && (audioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0
                ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_WIRED_OR_EARPIECE;
            record.connection.setAudioRoute(Boolean.TRUE.equals(args.get("enabled"))
                ? CallAudioState.ROUTE_SPEAKER : fallback);
            result.success(true);
            break;
          case "answer":
            // Answering is only accepted through Telecom's onAnswer, never from Dart.
            result.success(false);
            break;
          case "ended":
            String reason = text(args, "reason");
            // An unknown or empty reason maps to LOCAL; for example, "beCanceled" gives REMOTE and
            // "timeout" gives MISSED.
            finish(record, "timeout".equals(reason) ? DisconnectCause.MISSED
                : "reject".equals(reason) ? DisconnectCause.REJECTED
                : "beRejected".equals(reason) ? DisconnectCause.BUSY
                : "networkError".equals(reason) ? DisconnectCause.ERROR
                : "beHangup".equals(reason) || "beCanceled".equals(reason) ? DisconnectCause.REMOTE
                : DisconnectCause.LOCAL);
            result.success(true);
            break;
          default:
            result.notImplemented();
        }
      } catch (Exception e) {
        // Any exception, such as the API check or Telecom being absent, is reported as
        // telecom_unavailable.
        result.error("telecom_unavailable", e.getMessage(), null);
      }
    });
  }

  /**
   * Returns "" for a missing or non-string value, so callers can compare with equals without null
   * checks.
   */
  private static String text(Map<?, ?> args, String key) {
    Object value = args.get(key);
    return value instanceof String ? (String) value : "";
  }

  /**
   * Every caller builds the same fixed handle, so register, enabled and the call requests all
   * refer to one account.
   */
  public static PhoneAccountHandle handle(Context context) {
    return new PhoneAccountHandle(
        new ComponentName(context, SystemCallConnectionService.class), "openim_calls_v1");
  }

  private static TelecomManager telecom(Context context) {
    TelecomManager manager = context.getSystemService(TelecomManager.class);
    // The exception reaches the channel handler's catch and becomes an error result.
    if (manager == null) throw new IllegalStateException("Telecom is not available on this device");
    return manager;
  }

  private static void register(Context context) {
    // Registers a call-provider account for the sip and openim schemes; this runs again on every
    // initialize and start.
    PhoneAccount account = PhoneAccount.builder(handle(context), "99chat")
        .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
        .addSupportedUriScheme("sip").addSupportedUriScheme("openim").build();
    telecom(context).registerPhoneAccount(account);
  }

  /**
   * Returns true or false, or null on API 31 to 34 when READ_PHONE_STATE is not granted, meaning
   * the state is unknown.
   */
  private static Boolean enabled(Context context) {
    TelecomManager manager = telecom(context);
    PhoneAccountHandle handle = handle(context);
    // On API 35 and later, reads the enabled flag from the registered accounts list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      return manager.getRegisteredPhoneAccounts().stream()
          .anyMatch(account -> handle.equals(account.getAccountHandle()) && account.isEnabled());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
          != PackageManager.PERMISSION_GRANTED) return null;
      return manager.getCallCapablePhoneAccounts().contains(handle);
    }
    // Before API 31, asks Telecom for the account directly and treats a missing account as
    // disabled.
    PhoneAccount legacy = manager.getPhoneAccount(handle);
    return legacy != null && legacy.isEnabled();
  }

  private void start(Map<?, ?> args, boolean incoming, MethodChannel.Result result) {
    register(activity);
    Boolean enabled = enabled(activity);
    // Only a definite false stops here; an unknown state passes on and is checked again below for
    // outgoing calls only.
    if (Boolean.FALSE.equals(enabled)) {
      if (!incoming) activity.startActivity(new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS));
      result.error("calling_account_disabled", "Enable 99chat in system Calling accounts, then retry", null);
      return;
    }
    // Only one call can be owned at a time; a second call is refused until finish clears current.
    if (current != null) { result.error("telecom_busy", "A system call is already owned", null); return; }
    Record record = new Record(activity, args, incoming, result);
    // All four identity fields are required, while the name and video flag are optional.
    if (record.account.isEmpty() || record.room.isEmpty() || record.token.isEmpty() || record.peer.isEmpty()) {
      result.error("invalid_call", "Missing verified call identity", null); return;
    }
    // An outgoing call needs a known account state and the CALL_PHONE permission.
    if (!incoming && (enabled == null
        || activity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
      result.error("phone_permission", "Phone permission is required for system calls", null); return;
    }
    // current is set before Telecom is asked, so create can find the record by token.
    current = record;
    Bundle extras = new Bundle();
    extras.putString("token", record.token);
    // Fires only if the call is still current and not connected; it emits "failed" before finish
    // because emit is suppressed once ending is set.
    record.expiry = () -> {
      if (current == record && !record.connected) {
        emit(record, "failed", null);
        finish(record, record.answering ? DisconnectCause.ERROR : DisconnectCause.MISSED);
      }
    };
    Object rawDeadline = args.get("deadline");
    // The deadline is read as epoch milliseconds and defaults to 30 seconds from now.
    long deadline = rawDeadline instanceof Number ? ((Number) rawDeadline).longValue()
        : System.currentTimeMillis() + 30_000L;
    // The delay is the deadline plus 5 seconds of grace, at least 1 second; a deadline 30 s ahead
    // gives 35000 ms, and one 10 s past gives 1000 ms.
    MAIN.postDelayed(record.expiry, Math.max(1_000L, deadline - System.currentTimeMillis() + 5_000L));
    try {
      if (incoming) {
        // The incoming address carries the peer id under the openim scheme, and the token rides in
        // the extras.
        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("openim", record.peer, null));
        telecom(activity).addNewIncomingCall(handle(activity), extras);
      } else {
        // The outgoing address is fixed; the call's identity travels only as the token inside the
        // outgoing extras.
        Uri address = Uri.fromParts("sip", "99chat@call.invalid", null);
        Bundle outgoingExtras = new Bundle();
        outgoingExtras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(activity));
        outgoingExtras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
        telecom(activity).placeCall(address, outgoingExtras);
      }
    } catch (Exception e) { failAdmission(record, e.getMessage()); }
  }

  public static Record record() { return current; }

  /**
   * Returns a CANCELED failed connection unless the current call matches the token and direction,
   * is not ending and has no connection yet, so a second create for the same call fails.
   */
  public static Connection create(String token, boolean incoming) {
    Record record = current;
    if (record == null || record.ending || record.incoming != incoming || record.connection != null
        || !record.token.equals(token)) return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
    Connection connection = new Connection() {
      @Override public void onAnswer() { TelecomCallBridge.answer(record); }
      @Override public void onAnswer(int videoState) { TelecomCallBridge.answer(record); }
      @Override public void onReject() { endFromSystem(record, DisconnectCause.REJECTED); }
      // Both reject variants funnel into the plain onReject.
      @Override public void onReject(int rejectReason) { onReject(); }
      @Override public void onReject(String replyMessage) { onReject(); }
      @Override public void onDisconnect() { endFromSystem(record, DisconnectCause.LOCAL); }
      @Override public void onAbort() { endFromSystem(record, DisconnectCause.CANCELED); }
      // Forwards each audio change to Dart as the mute flag and the numeric route.
      @Override public void onCallAudioStateChanged(CallAudioState state) {
        Map<String, Object> audio = new HashMap<>(); audio.put("muted", state.isMuted()); audio.put("route", state.getRoute());
        emit(record, "audio", audio);
      }
    };
    record.connection = connection;
    connection.setAudioModeIsVoip(true);
    connection.setConnectionCapabilities(Connection.CAPABILITY_MUTE);
    connection.setAddress(Uri.fromParts("openim", record.peer, null), TelecomManager.PRESENTATION_ALLOWED);
    connection.setCallerDisplayName(record.video ? record.name + " · 视频通话" : record.name, TelecomManager.PRESENTATION_ALLOWED);
    // The video state is always audio-only; a video call is marked only by the suffix on the
    // display name.
    connection.setVideoState(VideoProfile.STATE_AUDIO_ONLY);
    if (incoming) connection.setRinging(); else connection.setDialing();
    // The success is posted to run after the connection is returned, and it is skipped if the call
    // already ended or was admitted.
    MAIN.post(() -> {
      if (current == record && !record.admitted) { record.admitted = true; record.admission.success(true); }
    });
    return connection;
  }

  /**
   * Ignores a failure whose token does not match the current call.
   */
  public static void creationFailed(String token) {
    Record record = current;
    if (record != null && record.token.equals(token)) failAdmission(record, "Telecom rejected the call (busy or account unavailable)");
  }

  /**
   * While admission is pending, Dart gets an error result; once admitted, it gets a "failed" event
   * instead. Either way, the call is then finished.
   */
  private static void failAdmission(Record record, String message) {
    if (!record.admitted) { record.admitted = true; record.admission.error("telecom_rejected", message, null); }
    else emit(record, "failed", null);
    finish(record, DisconnectCause.ERROR);
  }

  /**
   * Ignores repeated answers, stale records and outgoing calls.
   */
  private static void answer(Record record) {
    if (current != record || record.ending || record.answering || !record.incoming) return;
    record.answering = true;
    MAIN.removeCallbacks(record.expiry);
    // Restarts the expiry at 45 s, so an answered call that never reports "connected" ends with
    // ERROR.
    MAIN.postDelayed(record.expiry, 45_000L);
    record.connection.setActive();
    // If the foreground service cannot start, the answered call is ended with ERROR before Dart is
    // told to answer.
    try { CallForegroundService.show(record.context); } catch (RuntimeException ignored) {
      emit(record, "failed", null); finish(record, DisconnectCause.ERROR); return;
    }
    emit(record, "answer", null);
    // Bring the app forward for video calls, or when microphone permission
    // still has to be granted.
    if (record.video || record.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) openApp(record);
  }

  /**
   * Launches this app's own launcher activity; if the package has none, nothing happens.
   */
  private static void openApp(Record record) {
    Intent intent = record.context.getPackageManager().getLaunchIntentForPackage(record.context.getPackageName());
    if (intent == null) return;
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    try { record.context.startActivity(intent); } catch (RuntimeException ignored) {
      // A failed launch is ignored; the call itself goes on.
    }
  }

  /**
   * Ends the call only when the token matches the current call.
   */
  public static void hangup(String token) {
    Record record = current;
    if (record != null && record.token.equals(token)) endFromSystem(record, DisconnectCause.LOCAL);
  }

  /**
   * Sends "end" to Dart before finish, since emit is blocked once ending is set.
   */
  private static void endFromSystem(Record record, int reason) {
    if (current != record || record.ending) return;
    emit(record, "end", null);
    finish(record, reason);
  }

  /**
   * Drops the event when no bridge exists, the record is stale or the call is ending.
   */
  public static void emit(Record record, String type, Map<String, Object> extra) {
    TelecomCallBridge bridge = TelecomCallBridge.bridge;
    if (bridge == null || current != record || record.ending) return;
    Map<String, Object> event = new HashMap<>();
    event.put("accountID", record.account); event.put("roomID", record.room);
    event.put("token", record.token); event.put("type", type);
    if (extra != null) event.putAll(extra);
    bridge.channel.invokeMethod("event", event);
  }

  /**
   * The ending flag makes this run once per record. It cancels the timer, fails any pending
   * admission, disconnects and destroys the connection, then clears current and stops the
   * foreground service.
   */
  private static void finish(Record record, int reason) {
    if (current != record || record.ending) return;
    record.ending = true;
    MAIN.removeCallbacks(record.expiry);
    if (!record.admitted) {
      record.admitted = true;
      record.admission.error("call_ended", "Call ended before Telecom admission", null);
    }
    if (record.connection != null) {
      record.connection.setDisconnected(new DisconnectCause(reason));
      record.connection.destroy();
    }
    current = null;
    record.context.stopService(new Intent(record.context, CallForegroundService.class));
  }

  /**
   * Only the most recent bridge clears the static state and ends the active call; disposing an
   * older bridge only detaches its handler.
   */
  public void dispose() {
    channel.setMethodCallHandler(null);
    if (bridge == this) {
      bridge = null;
      Record record = current;
      if (record != null) finish(record, DisconnectCause.ERROR);
    }
  }
}
