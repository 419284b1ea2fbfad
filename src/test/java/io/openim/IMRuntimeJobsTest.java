/*
 * Checks the native IM runtime as reached through MainActivity's engine. One channel carries SDK
 * init, login, logout and listener events, and the other carries notification configuration,
 * clearing and notification actions. Open_im_sdk calls act as the core: serverPush injects a push
 * of a given kind and JSON data, and initSDK can install a proxy connection listener. Before each
 * test the process-wide runtime and notification singletons are reset by reflection so they bind
 * to the test's new Application. After each test the runtime is shut down and the activity
 * destroyed. Results are read back from the calls sent to Dart, filtered by channel and method.
 */
package io.openim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime;
import io.openim.messaging.IMService;
import io.openim.messaging.NativeMessageNotifications;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import open_im_sdk.Open_im_sdk;
import open_im_sdk_callback.OnConnListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The IM runtime's work, run from MainActivity with Dart played over the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IMRuntimeJobsTest {
  private static final String SDK = "flutter_openim_sdk";
  private static final String NATIVE = "openim_native_im";
  /**
   * A complete configuration. The refused-init test passes a copy holding only the API address.
   */
  private static final String CONFIG =
      "{\"platformID\":2,\"apiAddr\":\"http://127.0.0.1:10002\",\"wsAddr\":\"ws://127.0.0.1:10001\",\"dataDir\":\"/tmp/im\"}";

  private Application app;
  private ActivityController<MainActivity> controller;
  private Dart dart;

  @Before
  public void start() throws Exception {
    // The runtime and the notification owner live as long as the process, but Robolectric gives
    // each test a new Application: point them at this one, as a fresh process would.
    NativeIMRuntime runtime = NativeIMRuntime.get();
    // The runtime is shut down first so no session from an earlier test remains. Nulling network
    // and visibility and clearing nativeSinks makes them bind again to this test's Application.
    runtime.shutdown("reset");
    field(NativeIMRuntime.class, "network").set(runtime, null);
    field(NativeIMRuntime.class, "visibility").set(runtime, null);
    ((Collection<?>) field(NativeIMRuntime.class, "nativeSinks").get(runtime)).clear();
    // instance is a static field, so it is set with a null receiver.
    field(NativeMessageNotifications.class, "instance").set(null, null);
    app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    dart = new Dart(controller.get().getFlutterEngine().getDartExecutor());
  }

  @After
  public void stop() {
    NativeIMRuntime.get().shutdown("end");
    controller.destroy();
  }

  @Test
  public void initSDKKeepsOneConfigurationUntilUnInit() {
    // Repeating initSDK with the same configuration answers true again. A configuration with a
    // changed port is refused with an error until unInitSDK runs.
    assertEquals(true, dart.value(SDK, "initSDK", args("config", CONFIG)));
    assertEquals(true, dart.value(SDK, "initSDK", args("config", CONFIG)));
    String moved = CONFIG.replace("10002", "10009");
    Dart.Answer changed = dart.call(SDK, "initSDK", args("config", moved));
    assertEquals("Explicit SDK shutdown required before changing configuration", changed.errorMessage);
    dart.value(SDK, "unInitSDK", null);
    assertEquals(true, dart.value(SDK, "initSDK", args("config", moved)));
  }

  @Test
  public void loginConnectsAndLogoutOrKickClearsTheSession() throws Exception {
    // Login before initSDK fails with "SDK is not initialized".
    assertEquals("SDK is not initialized", dart.call(SDK, "login", args("uid", "alice", "token", "t")).errorMessage);
    login("alice");
    assertEquals(List.of("onConnecting", "onConnectSuccess"), types(SDK, "connectListener"));
    // The status is a Long. 3 is the value this test sees while logged in, and after logout it
    // must differ.
    assertEquals(3L, dart.value(SDK, "getLoginStatus", null));
    assertEquals("Explicit logout required before changing account or credentials",
        dart.call(SDK, "login", args("uid", "carol", "token", "t")).errorMessage);

    // Notifications are configured for alice with session s1. Logout must remove the notification
    // that the pushed message posted.
    configureNotifications("alice", "s1", Map.of());
    push("messages", "[" + text("m1", "bob", "alice", "hi") + "]");
    assertEquals(1, notifications().size());
    dart.value(SDK, "logout", null);
    assertNotEquals(3L, dart.value(SDK, "getLoginStatus", null));
    assertEquals(0, notifications().size());

    login("alice");
    // A kickedOffline push clears the account id to "". A different uid can then log in, which
    // answers "".
    assertTrue(Open_im_sdk.serverPush("kickedOffline", ""));
    assertTrue(types(SDK, "connectListener").contains("onKickedOffline"));
    assertEquals("", NativeIMRuntime.get().accountID());
    assertEquals("", dart.value(SDK, "login", args("uid", "carol", "token", "t")));
  }

  @Test
  public void loginEventsReachDartInTheOrderTheCoreRaisedThem() {
    login("alice");
    List<Object> order = new ArrayList<>();
    for (DartExecutor.Sent sent : dart.sent(SDK)) {
      // Both listener methods are collected into one list, and sent() keeps the send order, so the
      // list shows how the two listeners' events interleave.
      if (sent.call.method.matches("connectListener|conversationListener")) {
        order.add(((Map<?, ?>) sent.call.arguments).get("type"));
      }
    }
    assertEquals(List.of("onConnecting", "onConnectSuccess", "onSyncServerStart", "onSyncServerFinish"), order);
  }

  @Test
  public void cancelLoginReachesTheCoreOnlyForTheUidBeingLoggedIn() {
    dart.value(SDK, "initSDK", args("config", CONFIG));
    List<Dart.Answer> cancels = new ArrayList<>();
    // Cancelling carol's login while the core connects leaves alice's login to succeed. Cancelling
    // alice's own login makes it fail with error code 10004.
    cancelWhileConnecting("carol", cancels);
    assertEquals("", dart.value(SDK, "login", args("uid", "alice", "token", "t")));
    assertEquals(3L, dart.value(SDK, "getLoginStatus", null));
    dart.value(SDK, "logout", null);

    cancelWhileConnecting("alice", cancels);
    assertEquals("10004", dart.call(SDK, "login", args("uid", "alice", "token", "t")).errorCode);
    assertNotEquals(3L, dart.value(SDK, "getLoginStatus", null));
    // Answer.toString gives String.valueOf(value), so "[, ]" means both cancelLogin calls
    // succeeded with the value "".
    assertEquals("[, ]", cancels.toString());
  }

  @Test
  public void refusedInitOrLoginLeavesNothingBehind() {
    // A configuration without the other fields is refused with false and leaves the runtime
    // uninitialized.
    assertEquals(false, dart.value(SDK, "initSDK", args("config", "{\"apiAddr\":\"http://127.0.0.1:10002\"}")));
    assertFalse(NativeIMRuntime.get().isInitialized());
    dart.value(SDK, "initSDK", args("config", CONFIG));
    // An empty token fails with code 1001 and leaves no session behind, so carol can log in next.
    assertEquals("1001", dart.call(SDK, "login", args("uid", "alice", "token", "")).errorCode);
    assertEquals("", dart.value(SDK, "login", args("uid", "carol", "token", "t")));
  }

  @Test
  public void messagesReachDartOneByOneOrAsBatchEnvelopes() throws Exception {
    login("alice");
    String one = text("m1", "bob", "alice", "hi");
    push("messages", "[" + one + "]");
    List<Map<String, Object>> events = events(SDK, "advancedMsgListener");
    assertEquals("onRecvNewMessage", events.get(0).get("type"));
    assertEquals(one, ((Map<?, ?>) events.get(0).get("data")).get("message"));

    // Accepted batch settings answer a map echoing the accountEpoch. The next three-message push
    // then arrives as one messageBatchV1 event with messageCount 3 and payloadJson equal to the
    // pushed array string.
    Object accepted = dart.value(SDK, "configureMessageBatches",
        args("version", 1, "accountEpoch", "e1", "maxMessages", 50, "maxBytes", 65536));
    assertEquals("e1", ((Map<?, ?>) accepted).get("accountEpoch"));
    String three = "[" + text("m2", "bob", "alice", "a") + "," + text("m3", "bob", "alice", "b") + ","
        + text("m4", "dan", "alice", "c") + "]";
    push("messages", three);
    events = events(SDK, "advancedMsgListener");
    assertEquals(2, events.size());
    Map<?, ?> envelope = (Map<?, ?>) events.get(1).get("data");
    assertEquals("messageBatchV1", events.get(1).get("type"));
    assertEquals(3, envelope.get("messageCount"));
    assertEquals(three, envelope.get("payloadJson"));

    // With maxMessages 500 the answer is null. The same three messages then arrive as three
    // separate onRecvNewMessage events.
    assertNull(dart.value(SDK, "configureMessageBatches",
        args("version", 1, "accountEpoch", "e1", "maxMessages", 500, "maxBytes", 65536)));
    push("messages", three);
    assertEquals(List.of("onRecvNewMessage", "messageBatchV1", "onRecvNewMessage", "onRecvNewMessage", "onRecvNewMessage"),
        types(SDK, "advancedMsgListener"));
  }

  @Test
  public void memberEventsComeInBatchesOnlyOnceConfigured() throws Exception {
    login("alice");
    String members = "[{\"groupID\":\"g1\",\"userID\":\"u1\"},{\"groupID\":\"g1\",\"userID\":\"u2\"}]";
    push("groupMemberAdded", members);
    assertEquals(List.of("onGroupMemberAdded", "onGroupMemberAdded"), types(SDK, "groupListener"));

    // Before this call, two members arrive as two events. After it, they arrive as one
    // onGroupMemberEventsBatch event carrying the version as a Long epoch (7L) and both members,
    // for three events in total.
    dart.value(SDK, "configureGroupEvents", args("version", 7, "notifications", true));
    push("groupMemberAdded", members);
    Map<String, Object> batch = events(SDK, "groupListener").get(2);
    assertEquals("onGroupMemberEventsBatch", batch.get("type"));
    assertEquals(7L, batch.get("groupEventEpoch"));
    assertEquals(2, ((List<?>) batch.get("data")).size());
    assertEquals(3, events(SDK, "groupListener").size());
  }

  @Test
  public void messageNotificationsFollowTheConfiguration() throws Exception {
    login("alice");
    configureNotifications("alice", "s1", Map.of());
    push("messages", "[" + text("m1", "bob", "alice", "see you at 5") + "]");
    List<Notification> posted = notifications();
    assertEquals(1, posted.size());
    // The title comes from senderNickname, the text from textElem content, and the first action
    // carries remote inputs.
    assertEquals("Bob", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("see you at 5", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNotNull(posted.get(0).actions[0].getRemoteInputs());

    // Clearing by sessionKey s1 removes the posted notification.
    dart.value(NATIVE, "clear", args("sessionKey", "s1"));
    assertEquals(0, notifications().size());

    // The activity is moved to the background before these pushes. With sound and vibration off,
    // the notification goes to a different channel id. With closedPreview "hidden" under session
    // s2, no notification is posted.
    controller.pause().stop();
    configureNotifications("alice", "s1", Map.of("messageSoundEnabled", false, "vibration", false));
    push("messages", "[" + text("m3", "bob", "alice", "quiet") + "]");
    assertEquals("chat_messages_v2_silent_v0", notifications().get(0).getChannelId());
    configureNotifications("alice", "s2", Map.of("closedPreview", "hidden"));
    push("messages", "[" + text("m2", "bob", "alice", "later") + "]");
    assertEquals(0, notifications().size());
    controller.start().resume();

    // Configuring notifications for carol while alice is logged in is refused with
    // native_notification_error.
    Dart.Answer other = dart.call(NATIVE, "configure", args("accountID", "carol", "sessionKey", "s3", "preferences", Map.of()));
    assertEquals("native_notification_error", other.errorCode);
  }

  @Test
  public void notificationActionsWaitForReadyAndKeepOrder() {
    // The same intent is delivered twice, then one with an 8193-character payload, then a reply.
    // Nothing is sent before readyForActions. Afterwards only two actions arrive: the repeat and
    // the oversized payload are both absent, and the original order is kept.
    Intent first = action("{\"n\":1}", "open");
    controller.newIntent(first);
    controller.newIntent(first);
    controller.newIntent(action("x".repeat(8193), "open"));
    controller.newIntent(action("{\"n\":2}", "reply"));
    assertEquals(0, dart.sent(NATIVE).size());
    dart.value(NATIVE, "readyForActions", null);
    List<Map<String, Object>> actions = events(NATIVE, "notificationAction");
    assertEquals(2, actions.size());
    assertEquals("{\"n\":1}", actions.get(0).get("payload"));
    assertEquals("reply", actions.get(1).get("actionId"));
  }

  @Test
  public void visibilityReachesTheCoreAndTheServiceStopsWithoutAccount() {
    login("alice");
    // The core's background status is false while the activity is resumed, and true after pause
    // and stop.
    assertEquals(Boolean.FALSE, Open_im_sdk.getAppBackgroundStatus());
    controller.pause().stop();
    idle();
    assertEquals(Boolean.TRUE, Open_im_sdk.getAppBackgroundStatus());
    controller.start().resume();
    idle();
    assertEquals(Boolean.FALSE, Open_im_sdk.getAppBackgroundStatus());

    configureNotifications("alice", "s1", Map.of());
    // Configuring notifications started IMService. Its first start command keeps it running, and
    // after logout the next start command (id 2) makes it stop itself.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(IMService.class.getName(), started.getComponent().getClassName());
    ServiceController<IMService> service = Robolectric.buildService(IMService.class, started).create().startCommand(0, 1);
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    dart.value(SDK, "logout", null);
    service.startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void networkChangeMakesTheLoggedInCoreReconnect() {
    login("alice");
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    // onAvailable is called with a null network on every registered callback. The logged-in core
    // then reports a second onConnecting and onConnectSuccess pair.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onAvailable(null);
    }
    idle();
    assertEquals(List.of("onConnecting", "onConnectSuccess", "onConnecting", "onConnectSuccess"),
        types(SDK, "connectListener"));
  }

  private void login(String uid) {
    dart.value(SDK, "initSDK", args("config", CONFIG));
    // The token is derived from the uid, for example "t-alice". A successful login answers "".
    assertEquals("", dart.value(SDK, "login", args("uid", uid, "token", "t-" + uid)));
    idle();
  }

  /** Stands in for the core's connection listener: while the core connects, Dart cancels uid's login. */
  private void cancelWhileConnecting(String uid, List<Dart.Answer> answers) {
    // The proxy acts only on onConnecting, where it calls cancelLogin from inside the core's
    // callback and records the answer. Every method returns null.
    Open_im_sdk.initSDK((OnConnListener) Proxy.newProxyInstance(OnConnListener.class.getClassLoader(),
        new Class<?>[] {OnConnListener.class}, (proxy, method, arguments) -> {
          if (method.getName().equals("onConnecting")) answers.add(dart.call(SDK, "cancelLogin", args("uid", uid)));
          return null;
        }), "test", CONFIG);
  }

  private void configureNotifications(String account, String session, Map<String, Object> preferences) {
    dart.value(NATIVE, "configure", args("accountID", account, "sessionKey", session, "preferences", preferences));
  }

  private void push(String kind, String data) throws Exception {
    assertTrue(Open_im_sdk.serverPush(kind, data));
    idle();
  }

  /**
   * Builds a single-chat text message JSON whose senderNickname is always "Bob".
   */
  private static String text(String id, String from, String to, String content) {
    return "{\"clientMsgID\":\"" + id + "\",\"sendID\":\"" + from + "\",\"recvID\":\"" + to
        + "\",\"senderNickname\":\"Bob\",\"sessionType\":1,\"contentType\":101,\"textElem\":{\"content\":\""
        + content + "\"}}";
  }

  private Intent action(String payload, String actionId) {
    return new Intent(app, MainActivity.class).putExtra(NativeMessageNotifications.PAYLOAD, payload)
        .putExtra(NativeMessageNotifications.ACTION, actionId).putExtra(NativeMessageNotifications.ID, 9);
  }

  private List<Notification> notifications() {
    idle();
    // Idling first lets posts queued on the main looper finish before the notifications are
    // listed.
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> events(String channel, String method) {
    List<Map<String, Object>> events = new ArrayList<>();
    for (DartExecutor.Sent sent : dart.sent(channel)) {
      if (sent.call.method.equals(method)) events.add((Map<String, Object>) sent.call.arguments);
    }
    return events;
  }

  private List<Object> types(String channel, String method) {
    List<Object> types = new ArrayList<>();
    for (Map<String, Object> event : events(channel, method)) types.add(event.get("type"));
    return types;
  }

  /** The core's callbacks and the notification lookups hop through the main looper. */
  private static void idle() {
    // Five rounds of idling drain work that posts further work onto the looper, up to that depth.
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
  }

  private static Map<String, Object> args(Object... pairs) {
    Map<String, Object> args = new LinkedHashMap<>();
    // The arguments alternate key and value. An odd count throws on the missing value, and a
    // LinkedHashMap keeps insertion order.
    for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
    return args;
  }

  private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
    Field field = owner.getDeclaredField(name);
    // setAccessible lets the test read and write private fields.
    field.setAccessible(true);
    return field;
  }
}
