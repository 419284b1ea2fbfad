/*
 * Checks the telecom bridge on one method channel. Dart asks for an incoming call, reports it
 * connected and ended, and native code answers through Telecom connection state, a foreground call
 * service and events sent back to Dart. A shadow TelecomManager keeps an account's enabled flag
 * across re-registration, so the account starts disabled until a test enables it. Each test sets
 * up a fresh MainActivity and destroys it afterwards. The helpers pending and admit let a test
 * hold Dart's incoming call open while Telecom accepts or denies it.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.openim.calling.CallForegroundService;
import io.openim.calling.TelecomCallBridge;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Every test in the class uses the PlatformTelecom shadow below in place of the default
 * TelecomManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTelecomTest.PlatformTelecom.class)
public class BridgeTelecomTest {
  private static final String CHANNEL = "openim_android_telecom";

  /**
   * Robolectric's TelecomManager lacks getRegisteredPhoneAccounts (API 35) and forgets the user's
   * enabled choice on each registration; Telecom keeps it (a new account starts disabled).
   */
  @Implements(TelecomManager.class)
  public static class PlatformTelecom extends ShadowTelecomManager {
    @Implementation
    @Override
    protected void registerPhoneAccount(PhoneAccount account) {
      // This copies the enabled flag from any account already registered under the same handle. A
      // first registration finds none and starts disabled, which is why initialize answers false
      // in enableAccount.
      PhoneAccount old = getPhoneAccount(account.getAccountHandle());
      account.setIsEnabled(old != null && old.isEnabled());
      super.registerPhoneAccount(account);
    }

    /**
     * Available only on API 35 and up; it answers with every account the base shadow holds.
     */
    @Implementation(minSdk = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    protected List<PhoneAccount> getRegisteredPhoneAccounts() {
      return getAllPhoneAccounts();
    }
  }

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Dart dart;
  /**
   * The shadow used to enable the bridge's phone account and to accept or deny the incoming calls
   * the bridge places.
   */
  private ShadowTelecomManager telecom;
  private ShadowApplication app;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    dart = new Dart(activity.getFlutterEngine().getDartExecutor());
    telecom = shadowOf(activity.getSystemService(TelecomManager.class));
    app = shadowOf(RuntimeEnvironment.getApplication());
  }

  @After
  public void stop() {
    controller.pause().stop().destroy();
  }

  /**
   * Builds one call's arguments. The token identifies the call, so later "connected" and "ended"
   * calls reuse it to address the same call.
   */
  private static Map<String, Object> call(String token) {
    Map<String, Object> args = new HashMap<>();
    args.put("accountID", "alice");
    args.put("roomID", "room-1");
    args.put("token", token);
    args.put("peerUserID", "bob");
    args.put("peerName", "Bob");
    return args;
  }

  /** Dart's call whose answer waits on Telecom. */
  private Dart.Answer pending(String method, Object args) {
    // Unlike Dart.call, this idles the main looper once and returns without waiting. The caller
    // can therefore see that the answer is still open while Telecom has not yet decided.
    Dart.Answer answer = new Dart.Answer();
    DartExecutor executor = activity.getFlutterEngine().getDartExecutor();
    executor.invokeNative(CHANNEL, method, args, new MethodChannel.Result() {
      @Override public void success(Object result) { answer.value = result; answer.done = true; }

      @Override public void error(String code, String message, Object details) { answer.errorCode = code; answer.done = true; }

      @Override public void notImplemented() { answer.notImplemented = true; answer.done = true; }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  private Connection admit(String token) {
    // initialize must answer true here, so the account has to be enabled already. The incoming
    // answer stays open until allowIncomingCall creates the connection, and the next idle delivers
    // true.
    assertEquals(Boolean.TRUE, dart.value(CHANNEL, "initialize", null));
    Dart.Answer incoming = pending("incoming", call(token));
    assertFalse(incoming.done);
    Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Boolean.TRUE, incoming.value);
    return connection;
  }

  /** Runs the service the way the system does after startForegroundService. */
  private ServiceController<CallForegroundService> runStartedService() {
    // This takes the next start intent the application recorded, which must target
    // CallForegroundService. startCommand(0, 1) passes flags 0 and start id 1.
    Intent started = app.getNextStartedService();
    assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1);
  }

  private void enableAccount() {
    // The answer is false because a newly registered account starts disabled. Enabling it
    // afterwards makes the next initialize, in admit, answer true.
    assertEquals(Boolean.FALSE, dart.value(CHANNEL, "initialize", null));
    telecom.enablePhoneAccount(TelecomCallBridge.handle(activity), true);
  }

  @Test
  public void incomingCallRingsConnectsAndEndsAsRejected() {
    enableAccount();
    Connection connection = admit("t1");
    assertEquals(Connection.STATE_RINGING, connection.getState());
    // While t1 still holds the call slot, a second incoming call with token t2 is refused with
    // telecom_busy.
    assertEquals("telecom_busy", dart.call(CHANNEL, "incoming", call("t2")).errorCode);

    assertEquals(Boolean.TRUE, dart.value(CHANNEL, "connected", call("t1")));
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
    // "connected" starts the foreground service. Its notification is titled with peerName and
    // carries the ongoing flag.
    Notification shown = shadowOf(runStartedService().get()).getLastForegroundNotification();
    assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    Map<String, Object> ended = call("t1");
    ended.put("reason", "reject");
    assertEquals(Boolean.TRUE, dart.value(CHANNEL, "ended", ended));
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    // reason "reject" maps to DisconnectCause.REJECTED, and ending the call also stops the
    // foreground service.
    assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    assertEquals(CallForegroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    // Once t1 has ended, reporting it connected again answers false.
    assertEquals(Boolean.FALSE, dart.value(CHANNEL, "connected", call("t1")));
    // Started for a call that has since ended, the service still goes foreground before it stops.
    CallForegroundService.show(activity);
    ServiceController<CallForegroundService> late = runStartedService();
    assertTrue(shadowOf(late.get()).isStoppedBySelf());
    assertNotNull(shadowOf(late.get()).getLastForegroundNotification());

    Map<String, Object> noToken = call("t3");
    noToken.remove("token");
    // An incoming call without a token is refused with invalid_call.
    assertEquals("invalid_call", dart.call(CHANNEL, "incoming", noToken).errorCode);
  }

  @Test
  public void systemAnswerSendsAnswerEvent() {
    enableAccount();
    Connection connection = admit("t1");
    // This plays the system answering the call. The connection turns active, and the last event
    // sent to Dart has type "answer" and the call's token.
    connection.onAnswer();
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
    List<DartExecutor.Sent> sent = dart.sent(CHANNEL);
    Map<?, ?> event = (Map<?, ?>) sent.get(sent.size() - 1).call.arguments;
    assertEquals("answer", event.get("type"));
    assertEquals("t1", event.get("token"));
  }

  @Test
  public void refusedAndUnansweredCallsReachDart() {
    // A disabled account refuses before anything reaches Telecom.
    assertEquals("calling_account_disabled", dart.call(CHANNEL, "incoming", call("t1")).errorCode);
    telecom.enablePhoneAccount(TelecomCallBridge.handle(activity), true);

    // Telecom refusing the connection answers telecom_rejected and frees the slot.
    Dart.Answer denied = pending("incoming", call("t2"));
    telecom.denyIncomingCall(telecom.getLastIncomingCall());
    assertEquals("telecom_rejected", denied.errorCode);
    assertNull(TelecomCallBridge.record());

    // Unconnected past its deadline (+5 s), the call is reported failed and missed.
    Connection connection = admit("t3");
    // A "connected" report for an unknown token answers false and leaves t3 unconnected, so its
    // deadline keeps running.
    assertEquals(Boolean.FALSE, dart.value(CHANNEL, "connected", call("other")));
    // 36 seconds of looper time runs the pending deadline. The last event is "failed" and the
    // connection's cause is MISSED.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
    List<DartExecutor.Sent> sent = dart.sent(CHANNEL);
    assertEquals("failed", ((Map<?, ?>) sent.get(sent.size() - 1).call.arguments).get("type"));
    assertEquals(DisconnectCause.MISSED, connection.getDisconnectCause().getCode());
  }

  @Test
  public void notificationHangUpEndsTheCall() {
    enableAccount();
    Connection connection = admit("t1");
    dart.value(CHANNEL, "connected", call("t1"));
    // The hang-up arrives as a second start command (start id 2) on the running service. The
    // bridge sends an "end" event and disconnects with cause LOCAL.
    Intent hangUp = new Intent(activity, CallForegroundService.class).setAction("end").putExtra("token", "t1");
    runStartedService().withIntent(hangUp).startCommand(0, 2);
    List<DartExecutor.Sent> sent = dart.sent(CHANNEL);
    assertEquals("end", ((Map<?, ?>) sent.get(sent.size() - 1).call.arguments).get("type"));
    assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
  }
}
