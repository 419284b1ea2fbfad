/*
 * Coordinates one native IM core and fans its events out to native and Flutter sinks. initialize,
 * login, logout and shutdown run under the object lock and use a sessionOperation flag to refuse
 * overlapping transitions. Three generation counters (initialization, session, group) let late
 * callbacks and queued events from a retired listener or session be dropped. Core events flow
 * through emit or emitRawBatch, the last connection and sync events are kept for replay to
 * Flutter, and delivery runs on the event thread supplied as post. Raw message batches reach
 * native sinks one event per message, and reach Flutter sinks in size-bounded chunks once a batch
 * session has been negotiated.
 */
package io.openim.flutter_openim_sdk.runtime;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.openim.flutter_openim_sdk.connectivity.ConnectivityListener;
import io.openim.flutter_openim_sdk.connectivity.VisibilityListener;
import io.openim.flutter_openim_sdk.listener.OnAdvancedMsgListener;
import io.openim.flutter_openim_sdk.listener.OnBatchMsgListener;
import io.openim.flutter_openim_sdk.listener.OnConnListener;
import io.openim.flutter_openim_sdk.listener.OnGroupListener;
import io.openim.flutter_openim_sdk.runtime.batch.BatchSession;
import io.openim.flutter_openim_sdk.runtime.batch.RawMessageBatch;
import io.openim.flutter_openim_sdk.runtime.group.GroupEventBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import open_im_sdk_callback.Base;

public final class NativeIMRuntime {
  /**
   * Sinks receive each event as a type plus a payload map through onEvent; the same objects are
   * also handed to GroupEventBridge.
   */
  public interface EventSink extends GroupEventBridge.Sink {}

  /**
   * The default instance, with a main-looper Handler and Android logging, is built on the first
   * get() call, and JVM class initialization guarantees it is built once even with concurrent
   * callers.
   */
  public static final class Holder {
    private static final NativeIMRuntime INSTANCE = new NativeIMRuntime();

    private Holder() {}
  }

  public static NativeIMRuntime get() {
    return Holder.INSTANCE;
  }
  private final CoreLifecycle core;
  /**
   * Schedules work on the event thread; the replay and session-cleared tasks below rely on posted
   * tasks running in submission order.
   */
  private final Consumer<Runnable> post;
  private final Consumer<String> diagnostic;
  /**
   * Native sinks get every core event plus local lifecycle and group events; Flutter sinks get
   * forwarded core events, replays and message batches.
   */
  private final CopyOnWriteArraySet<EventSink> nativeSinks = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<EventSink> flutterSinks = new CopyOnWriteArraySet<>();
  /**
   * Per Flutter sink: the negotiated batch session, and a counter shared by every BatchSession
   * later created for that sink. Both are dropped on detach and by clearSession.
   */
  private final Map<EventSink, BatchSession> batchSessions = new ConcurrentHashMap<>();
  private final Map<EventSink, AtomicLong> batchOrdinals = new ConcurrentHashMap<>();
  private final GroupEventBridge groupEvents;
  /**
   * Both stay null until attachApplication; network doubles as the already-attached marker, and a
   * null visibility makes isForeground return false.
   */
  private ConnectivityListener network;
  private VisibilityListener visibility;
  private NativeIMRuntime() {
    this(
        new GoCoreLifecycle(),
        new Handler(Looper.getMainLooper())::post,
        message -> Log.i("NativeIMRuntime", message),
        () -> Looper.myLooper() == Looper.getMainLooper());
  }


  /**
   * eventThread always reports false here, so the group bridge is told that no caller is already
   * on the event thread.
   */
  public NativeIMRuntime(CoreLifecycle core, Consumer<Runnable> post, Consumer<String> diagnostic) {
    this(core, post, diagnostic, () -> false);
  }

  public NativeIMRuntime(
      CoreLifecycle core,
      Consumer<Runnable> post,
      Consumer<String> diagnostic,
      BooleanSupplier eventThread) {
    this.core = core;
    this.post = post;
    this.diagnostic = diagnostic;
    // The bridge reads groupGeneration through the supplier; the delivery callback compares the
    // generation stamped on each event with the current one before passing it to native sinks.
    groupEvents =
        new GroupEventBridge(
            post,
            eventThread,
            () -> groupGeneration,
            (event, generation) -> {
              // Drop events that belong to a retired group listener.
              if (generation != groupGeneration) {
                return;
              }
              for (EventSink sink : nativeSinks) {
                safe(sink, "groupListener", event);
              }
            },
            diagnostic);
  }

  /**
   * Later calls return at once. The application context must be an android.app.Application,
   * otherwise the cast throws ClassCastException.
   */
  public synchronized void attachApplication(Context context) {
    if (network != null) return;
    Context app = context.getApplicationContext();
    network = new ConnectivityListener(app);
    visibility = new VisibilityListener();
    visibility.registerApplication((Application) app);
    network.register();
  }

  public boolean isInitialized() {
    return initialized;
  }

  public String accountID() {
    return account;
  }

  /**
   * Changes on every login and every clearSession; emit and emitRawBatch compare against it to
   * drop stale events.
   */
  public long sessionGeneration() {
    return sessionGeneration;
  }

  public boolean isForeground() {
    return visibility != null && !visibility.isBackground();
  }

  public void addNativeSink(EventSink sink) {
    nativeSinks.add(sink);
  }

  /**
   * Until configureMessageBatches succeeds for this sink, raw messages reach it as one event per
   * message.
   */
  public void attachFlutter(EventSink sink) {
    flutterSinks.add(sink);
    groupEvents.attach(sink);
    diagnostic.accept(
        "Flutter attached; sinks=" + flutterSinks.size() + "; initialized=" + initialized);
  }

  /**
   * A queued emitRawBatch task skips the sink once it has left flutterSinks. When the last Flutter
   * sink leaves, native sinks get onFlutterDetached.
   */
  public void detachFlutter(EventSink sink) {
    batchSessions.remove(sink);
    batchOrdinals.remove(sink);
    flutterSinks.remove(sink);
    groupEvents.detach(sink);
    diagnostic.accept(
        "Flutter detached; sinks=" + flutterSinks.size() + "; initialized=" + initialized);
    if (flutterSinks.isEmpty()) {
      emitLocal("onFlutterDetached");
    }
  }

  public boolean hasFlutter() {
    return !flutterSinks.isEmpty();
  }

  /**
   * Unlike initialize, a config that differs on any compared key shuts the current core down,
   * which clears the session, and reinitializes instead of throwing. Example: a changed dataDir
   * leads to shutdown, then to initialize with the new config.
   */
  public synchronized boolean initializeAtStartup(String operationID, String config) {
    if (sessionOperation) throw new IllegalStateException("SDK session transition in progress");
    if (initialized && !RuntimeConfiguration.matches(configuration, config)) {
      shutdown(operationID);
    }
    return initialize(operationID, config);
  }

  /**
   * Configs are compared with RuntimeConfiguration.matches, not string equality. With a matching
   * config, an initialized core is left alone and only the last connection event is replayed to
   * Flutter.
   */
  public synchronized boolean initialize(String operationID, String config) {
    if (sessionOperation) throw new IllegalStateException("SDK session transition in progress");
    if (initialized) {
      if (!RuntimeConfiguration.matches(configuration, config)) {
        throw new IllegalStateException("Explicit SDK shutdown required before changing configuration");
      }
      replayConnection();
      return true;
    }
    // Each initSDK attempt gets its own generation, and its connection listener stays live only
    // while initializationGeneration still equals it. Example: attempt 4 fails, the counter
    // becomes 5, and any late callback from attempt 4 is ignored; shutdown silences it the same
    // way.
    long generation = ++initializationGeneration;
    initialized =
        core.initSDK(
            new OnConnListener(
                () -> initializationGeneration == generation,
                post,
                event -> emit("connectListener", event)),
            operationID,
            config);
    if (!initialized) initializationGeneration++;
    // Registers the current message listeners, which carry the current session generation, and
    // gives the group listener a fresh generation.
    if (initialized) {
      configuration = config;
      core.setAdvancedMsgListener(messages);
      core.setBatchMsgListener(batches);
      resetGroupOwner();
      bindGroupListener();
      diagnostic.accept("Core initialized once; version=" + core.getSdkVersion());
    }
    return initialized;
  }

  /**
   * Throws while a login or logout is pending. Bumps initializationGeneration first so the old
   * connection listener goes silent. When not initialized, it still clears session state but skips
   * unInitSDK.
   */
  public synchronized void shutdown(String operationID) {
    if (sessionOperation) throw new IllegalStateException("SDK session transition in progress");
    initializationGeneration++;
    clearSession();
    if (initialized) core.unInitSDK(operationID);
    initialized = false;
    configuration = null;
    connectionSnapshot = null;
    syncSnapshot = null;
    if (visibility != null) visibility.resetReport();
  }

  /**
   * Rejects the call when uninitialized, when busy, or when the account or token would change.
   * Succeeds at once when the same uid and token are already logged in, after restoring group
   * delivery and replaying connection and sync events. Otherwise it starts a fresh session.
   */
  public synchronized void login(Base callback, String operationID, String uid, String token) {
    if (!initialized) {
      callback.onError(-1, "SDK is not initialized");
      return;
    }
    if (sessionOperation) {
      callback.onError(-1, "SDK session transition in progress");
      return;
    }
    // Status 3 means the core is already logged in.
    if (!account.isEmpty()) {
      if (!account.equals(uid) || !this.token.equals(token) || core.getLoginStatus(operationID) != 3) {
        callback.onError(-1, "Explicit logout required before changing account or credentials");
        return;
      }
      ensureGroupOwner();
      callback.onSuccess("");
      replayConnection();
      replaySync();
      return;
    }
    // There is no local account, yet the core still reports a login, so this refuses rather than
    // layer a new session over one not recorded here.
    if (core.getLoginStatus(operationID) == 3) {
      callback.onError(-1, "SDK still logged in; logout required");
      return;
    }
    // The flag blocks other transitions until the wrapped callback fires. The generation bump
    // makes events from earlier listeners stale before the new listeners are installed.
    sessionOperation = true;
    sessionGeneration++;
    resetGroupOwner();
    pendingLoginID = uid;
    messages = new OnAdvancedMsgListener(messageListenerID, sessionGeneration);
    batches = new OnBatchMsgListener(sessionGeneration);
    core.setAdvancedMsgListener(messages);
    core.setBatchMsgListener(batches);
    bindGroupListener();
    // The account is set before core.login, so sync events emitted during login are already
    // snapshotted (emit requires a non-empty account).
    account = uid;
    this.token = token;
    // completed lets only the first completion act, because loginStatus, cancelLogin and the core
    // can each complete this wrapper.
    AtomicBoolean completed = new AtomicBoolean();
    Base wrapped =
        pendingLogin =
            new Base() {
              @Override
              public void onError(int code, String message) {
                if (!completed.compareAndSet(false, true)) return;
                synchronized (NativeIMRuntime.this) {
                  sessionOperation = false;
                  // A failed login undoes the session, which also empties account and token.
                  clearSession();
                }
                callback.onError(code, message);
              }

              @Override
              public void onSuccess(String value) {
                if (!completed.compareAndSet(false, true)) return;
                synchronized (NativeIMRuntime.this) {
                  sessionOperation = false;
                  ensureGroupOwner();
                }
                // onSessionReady reaches native sinks later, on the event thread, while the
                // caller's callback runs now on the current thread, outside the lock.
                post.accept(
                    () -> {
                      if (visibility != null) visibility.resetReport();
                      emitLocal("onSessionReady");
                    });
                callback.onSuccess(value);
              }
            };
    core.login(wrapped, operationID, uid, token);
  }

  /**
   * Can also complete a login whose core callback has not arrived: if the core reports 3 while a
   * login is pending, the pending wrapper succeeds here, and its completed flag turns the later
   * core callback into a no-op.
   */
  public synchronized long loginStatus(String operationID) {
    long status = core.getLoginStatus(operationID);
    if (status == 3 && !account.isEmpty()) ensureGroupOwner();
    if (status == 3 && sessionOperation && pendingLogin != null) {
      Base pending = pendingLogin;
      pendingLogin = null;
      pending.onSuccess("");
    }
    return status;
  }

  public synchronized void cancelLogin(Base callback, String operationID, String uid) {
    // Acts only when uid matches the pending login; otherwise it reports success without calling
    // the core.
    if (uid.equals(pendingLoginID) && pendingLogin != null) {
      Base pending = pendingLogin;
      // Retires group delivery before cancelling, so group events queued under the old listener
      // fail the generation check.
      groupGeneration++;
      groupEvents.retire();
      core.cancelLogin(
          new Base() {
            @Override
            public void onError(int errCode, String errMsg) {
              synchronized (NativeIMRuntime.this) {
                // Cancellation failed but a login is still pending or a session exists, so the
                // group delivery retired above is rebuilt.
                if (uid.equals(pendingLoginID)
                    && pending == pendingLogin
                    && (sessionOperation || !account.isEmpty())) {
                  ensureGroupOwner();
                }
              }
              callback.onError(errCode, errMsg);
            }

            @Override
            public void onSuccess(String data) {
              synchronized (NativeIMRuntime.this) {
                if (uid.equals(pendingLoginID) && pending == pendingLogin) {
                  // A login that went through despite the cancellation is reported as success;
                  // otherwise the pending login fails with 10004.
                  if (core.getLoginStatus(operationID) == 3) {
                    ensureGroupOwner();
                    pending.onSuccess("");
                  } else {
                    pending.onError(10004, "Login cancelled after cleanup");
                  }
                  // Prevents loginStatus from resolving this login again.
                  pendingLogin = null;
                }
              }
              callback.onSuccess("");
            }
          },
          operationID,
          uid);
    } else {
      callback.onSuccess("");
    }
  }

  public synchronized void logout(Base callback, String operationID) {
    if (!initialized) {
      callback.onError(-1, "SDK is not initialized");
      return;
    }
    if (sessionOperation) {
      callback.onError(-1, "SDK session transition in progress");
      return;
    }
    // The session is cleared before the core is called, so events arriving during logout are
    // already stale. The flag stays set until the core answers, whether it succeeds or fails.
    sessionOperation = true;
    pendingLogin = null;
    clearSession();
    core.logout(
        new Base() {
          @Override
          public void onError(int code, String message) {
            synchronized (NativeIMRuntime.this) {
              sessionOperation = false;
            }
            callback.onError(code, message);
          }

          @Override
          public void onSuccess(String value) {
            synchronized (NativeIMRuntime.this) {
              sessionOperation = false;
            }
            callback.onSuccess(value);
          }
        },
        operationID);
  }

  /**
   * Every caller holds the object lock. It wipes per-session state and bumps the session and group
   * generations. The posted onSessionCleared is skipped if sessionGeneration has moved on by the
   * time it runs, so after two quick clears only the later one emits.
   */
  private void clearSession() {
    batchSessions.clear();
    batchOrdinals.clear();
    account = "";
    token = "";
    syncSnapshot = null;
    connectionSnapshot = null;
    long generation = ++sessionGeneration;
    groupGeneration++;
    groupEvents.retire();
    post.accept(
        () -> {
          if (generation == sessionGeneration) emitLocal("onSessionCleared");
        });
  }

  /**
   * Stored so the listener created at the next login gets the same ID, and also applied to the
   * current listener right away.
   */
  public synchronized void setMessageListenerID(String listenerID) {
    messageListenerID = listenerID;
    messages.setListenerID(listenerID);
  }

  public void configureGroupEvents(EventSink sink, Long version, Boolean notifications) {
    // Ignored for sinks not attached through attachFlutter.
    if (sink == null || !flutterSinks.contains(sink)) return;
    groupEvents.configure(sink, version, notifications);
  }

  private void resetGroupOwner() {
    // Each reset hands the bridge a new generation, so events stamped with an older one are
    // dropped.
    groupEvents.reset(++groupGeneration);
  }

  private void ensureGroupOwner() {
    // Rebuilds group delivery only when the bridge is no longer active, for example after
    // cancelLogin retired it.
    if (groupEvents.isActive()) return;
    resetGroupOwner();
    bindGroupListener();
  }

  private void bindGroupListener() {
    // The listener is stamped with the current groupGeneration, so this must run after any
    // resetGroupOwner.
    core.setGroupListener(new OnGroupListener(groupGeneration, groupEvents::enqueue));
  }

  public void readConversation(int type, String id, Base callback) {
    // The caller's callback gets the result directly, with no session or generation checks.
    core.getOneConversation(callback, "native-notification", type, id);
  }

  public void readSelf(Base callback) {
    core.getSelfUserInfo(callback, "native-notification-self");
  }

  /**
   * These initial listeners carry generation 0 until the first login creates session-specific
   * ones; initialize registers whichever are current.
   */
  private OnAdvancedMsgListener messages = new OnAdvancedMsgListener("", 0L);
  private OnBatchMsgListener batches = new OnBatchMsgListener(0L);
  private String messageListenerID = "";
  /**
   * volatile because emit and emitLocal read it without the lock.
   */
  private volatile String account = "";
  private String token = "";
  /**
   * Identify the login that cancelLogin and loginStatus may complete; sessionOperation is true
   * from the start of a login or logout until its core callback runs.
   */
  private String pendingLoginID;
  private Base pendingLogin;
  private boolean sessionOperation;
  private String configuration;
  /**
   * The last sync and connection events, replayed to Flutter on a repeat login or initialize; both
   * are cleared with the session.
   */
  private Map<String, Object> syncSnapshot;
  private Map<String, Object> connectionSnapshot;
  /**
   * The initialization counter silences connection listeners, the session counter drops stale
   * message and lifecycle events, and the group counter drops stale group events. They are
   * volatile for reads made without the lock.
   */
  private volatile long initializationGeneration;
  private volatile long sessionGeneration;
  private volatile long groupGeneration;
  private volatile boolean initialized;


  public void replaySync() {
    post.accept(
        () -> {
          // The snapshot is read when the task runs, not when it is posted, so a clear in between
          // suppresses the replay. Only Flutter sinks get it.
          Map<String, Object> event = syncSnapshot;
          if (event != null) forwardFlutter("conversationListener", event);
        });
  }

  private void replayConnection() {
    post.accept(
        () -> {
          Map<String, Object> event = connectionSnapshot;
          if (event != null) forwardFlutter("connectListener", event);
        });
  }

  private void emitLocal(String type) {
    Map<String, Object> event = new HashMap<>();
    event.put("type", type);
    // The account is read at emit time, so events raised after a clear carry an empty accountID.
    event.put("accountID", account);
    for (EventSink sink : nativeSinks) safe(sink, "nativeRuntime", event);
  }

  /** Runs the task on the event thread, after every event already posted there. */
  public void post(Runnable task) {
    post.accept(task);
  }

  public void emit(String type, Map<String, Object> payload) {
    // Stamps the event with the current generation, so this overload is never filtered as stale.
    emit(type, payload, sessionGeneration);
  }

  /**
   * Events from an older session are discarded. Native sinks are notified before Flutter sinks,
   * and the generation is checked only on entry, so an event that ends the session is still
   * delivered.
   */
  public void emit(String type, Map<String, Object> payload, long generation) {
    if (generation != sessionGeneration) return;
    String name = String.valueOf(payload.get("type"));
    if ("connectListener".equals(type)) {
      connectionSnapshot = new HashMap<>(payload);
      // Kick-offline and token expired or invalid events end the local session, and clearSession
      // also discards the connection snapshot just taken.
      if ("onKickedOffline".equals(name)
          || "onUserTokenExpired".equals(name)
          || "onUserTokenInvalid".equals(name)) {
        // clearSession needs the lock, and emit itself is unsynchronized.
        synchronized (this) {
          clearSession();
        }
      }
    }
    if (!account.isEmpty()
        && "conversationListener".equals(type)
        && ("onSyncServerFinish".equals(name)
            || "onSyncServerStart".equals(name)
            || "onSyncServerFailed".equals(name))) {
      // Sync start, finish or failure is kept for replay only while an account is set.
      syncSnapshot = new HashMap<>(payload);
    }
    for (EventSink sink : nativeSinks) safe(sink, type, payload);
    forwardFlutter(type, payload);
  }

  private void forwardFlutter(String type, Map<String, Object> payload) {
    for (EventSink sink : flutterSinks) safe(sink, type, payload);
  }

  private void safe(EventSink sink, String type, Map<String, Object> payload) {
    try {
      sink.onEvent(type, payload);
    } catch (RuntimeException error) {
      diagnostic.accept("Event consumer failed: " + error.getClass().getSimpleName());
    }
  }

  /**
   * Splits the data into messages now, records each Flutter sink's batch session, and delivers
   * later on the event thread. The generation is rechecked before each message, sink and chunk, so
   * a session change mid-delivery stops the rest. Native sinks always get one advancedMsgListener
   * event per message.
   */
  public void emitRawBatch(String type, String data, long generation) {
    List<String> messages = RawMessageBatch.messages(data);
    // Snapshot each Flutter sink's batch session at the time of delivery.
    Map<EventSink, BatchSession> sessions = new HashMap<>();
    for (EventSink sink : flutterSinks) {
      sessions.put(sink, batchSessions.get(sink));
    }
    post.accept(
        () -> {
          if (generation != sessionGeneration) return;
          for (String message : messages) {
            if (generation != sessionGeneration) return;
            Map<String, Object> event = singleMessage(type, message);
            for (EventSink sink : nativeSinks) safe(sink, "advancedMsgListener", event);
          }
          for (Map.Entry<EventSink, BatchSession> entry : sessions.entrySet()) {
            if (generation != sessionGeneration) return;
            EventSink sink = entry.getKey();
            if (!flutterSinks.contains(sink)) continue;
            BatchSession session = entry.getValue();
            // Without a current batch session, fall back to one event per message.
            if (session == null || batchSessions.get(sink) != session) {
              for (String message : messages) {
                safe(sink, "advancedMsgListener", singleMessage(type, message));
              }
              continue;
            }
            // Chunks honour the session's message-count and byte limits.
            for (RawMessageBatch.Chunk chunk :
                RawMessageBatch.chunks(messages, session.maxMessages, session.maxBytes)) {
              if (generation != sessionGeneration) return;
              if (!flutterSinks.contains(sink)) break;
              // An oversized chunk is unpacked and sent message by message instead of as one
              // envelope.
              if (chunk.oversized) {
                for (String message : RawMessageBatch.messages(chunk.json)) {
                  safe(sink, "advancedMsgListener", singleMessage(type, message));
                }
                continue;
              }
              // The batch envelope has type messageBatchV1, and its data is built by the session
              // from the chunk.
              Map<String, Object> envelope = new HashMap<>();
              envelope.put("type", "messageBatchV1");
              envelope.put("data", session.envelope(type, chunk));
              safe(sink, "advancedMsgListener", envelope);
            }
          }
        });
  }

  /**
   * Removes the sink's current session first, so any rejected request returns null and leaves the
   * sink on per-message delivery. A repeat request with the same epoch and limits keeps the
   * existing session object, so queued emitRawBatch tasks keep batching. Any change creates a new
   * session that shares the sink's counter.
   */
  public Object configureMessageBatches(
      EventSink sink,
      Object version,
      Object accountEpoch,
      Object requestedMaxMessages,
      Object requestedMaxBytes) {
    BatchSession previous = batchSessions.remove(sink);
    if (!(version instanceof Number)
        || ((Number) version).intValue() != 1
        || !(accountEpoch instanceof String)
        || ((String) accountEpoch).isEmpty()
        || !(requestedMaxMessages instanceof Number)
        || !(requestedMaxBytes instanceof Number)
        || !flutterSinks.contains(sink)) {
      return null;
    }
    int maxMessages = ((Number) requestedMaxMessages).intValue();
    int maxBytes = ((Number) requestedMaxBytes).intValue();
    // Example: 50 messages and 65536 bytes pass, while 300000 bytes exceeds 256 * 1024 = 262144
    // and is refused.
    if (maxMessages < 1 || maxMessages > 200 || maxBytes < 2 || maxBytes > 256 * 1024) {
      return null;
    }
    BatchSession session = previous;
    if (session == null
        || !session.epoch.equals(accountEpoch)
        || session.maxMessages != maxMessages
        || session.maxBytes != maxBytes) {
      session =
          new BatchSession(
              (String) accountEpoch,
              maxMessages,
              maxBytes,
              batchOrdinals.computeIfAbsent(sink, ignored -> new AtomicLong()));
    }
    batchSessions.put(sink, session);
    // The reply echoes protocol version 1 and the accepted epoch.
    Map<String, Object> result = new HashMap<>();
    result.put("protocolVersion", 1);
    result.put("accountEpoch", accountEpoch);
    return result;
  }

  /**
   * Builds the per-message event shape {type, data: {message}}, carrying the raw message string.
   */
  private static Map<String, Object> singleMessage(String type, String message) {
    Map<String, Object> data = new HashMap<>();
    data.put("message", message);
    Map<String, Object> envelope = new HashMap<>();
    envelope.put("type", type);
    envelope.put("data", data);
    return envelope;
  }
}
