// Stand-in for the IM core (open_im_sdk), a native client library that talks to an IM server;
// neither can be had here. It keeps the init state, the logged-in account and its status,
// conversations and self info in memory and answers through the callbacks; serverPush plays the
// server pushing messages, group changes or a kick to the logged-in account.
package open_im_sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import open_im_sdk_callback.Base;
import open_im_sdk_callback.OnAdvancedMsgListener;
import open_im_sdk_callback.OnBatchMsgListener;
import open_im_sdk_callback.OnConnListener;
import open_im_sdk_callback.OnConversationListener;
import open_im_sdk_callback.OnGroupListener;
import open_im_sdk_callback.OnUserListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Open_im_sdk {
  /** Login states as the core reports them. */
  private static final long LOGGED_OUT = 1, LOGGING = 2, LOGGED_IN = 3;

  private static boolean initialized;
  private static OnConnListener connListener;
  private static OnAdvancedMsgListener advancedMsgListener;
  private static OnBatchMsgListener batchMsgListener;
  private static OnGroupListener groupListener;
  private static OnConversationListener conversationListener;
  private static OnUserListener userListener;
  private static long loginStatus = LOGGED_OUT;
  private static String account;
  private static JSONObject self;
  /**
   * Conversations live only in this in-memory map and are lost on logout or uninit, where the core
   * keeps them in its local database across sessions.
   */
  private static final Map<String, JSONObject> conversations = new LinkedHashMap<>();
  private static Boolean appBackground;
  private static long diagnosticUntil;

  private Open_im_sdk() {}

  public static synchronized boolean initSDK(OnConnListener listener, String operationID, String configJson) {
    try {
      JSONObject config = new JSONObject(configJson);
      if (config.optString("apiAddr").isEmpty() || config.optString("wsAddr").isEmpty()) return false;
    } catch (JSONException | NullPointerException invalid) {
      return false;
    }
    connListener = listener;
    initialized = true;
    return true;
  }

  public static synchronized void unInitSDK(String operationID) {
    endSession();
    initialized = false;
    connListener = null;
    appBackground = null;
  }

  /**
   * Always the same fixed string here, unlike the core, which reports the version of its own
   * build.
   */
  public static String getSdkVersion() {
    return "stand-in-1";
  }

  public static synchronized void setAdvancedMsgListener(OnAdvancedMsgListener listener) {
    advancedMsgListener = listener;
  }

  public static synchronized void setBatchMsgListener(OnBatchMsgListener listener) {
    batchMsgListener = listener;
  }

  public static synchronized void setGroupListener(OnGroupListener listener) {
    groupListener = listener;
  }

  public static synchronized void setConversationListener(OnConversationListener listener) {
    conversationListener = listener;
  }

  public static synchronized void setUserListener(OnUserListener listener) {
    userListener = listener;
  }

  public static synchronized long getLoginStatus(String operationID) {
    return loginStatus;
  }

  /**
   * No server is reached: any non-empty uid and token log in at once, where the core sends the
   * token to the server, which may reject it.
   */
  public static void login(Base callback, String operationID, String uid, String token) {
    OnConnListener conn;
    synchronized (Open_im_sdk.class) {
      if (!initialized) {
        callback.onError(10006, "sdk not initialized");
        return;
      }
      if (loginStatus != LOGGED_OUT) {
        callback.onError(10102, "login repeatedly");
        return;
      }
      if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) {
        callback.onError(1001, "uid and token are required");
        return;
      }
      loginStatus = LOGGING;
      conn = connListener;
    }
    if (conn != null) conn.onConnecting();
    OnConversationListener sync;
    synchronized (Open_im_sdk.class) {
      // A cancelLogin while connecting leaves the core logged out.
      if (loginStatus != LOGGING) {
        callback.onError(10004, "login cancelled");
        return;
      }
      // Self info is built locally, with the uid also used as the nickname, instead of being
      // fetched from the server as the core does.
      account = uid;
      self = new JSONObject();
      put(self, "userID", uid);
      put(self, "nickname", uid);
      put(self, "globalRecvMsgOpt", 0);
      loginStatus = LOGGED_IN;
      sync = conversationListener;
    }
    if (conn != null) conn.onConnectSuccess();
    callback.onSuccess("");
    // Sync start and finish are reported back to back with nothing synced, where the core pulls
    // conversations from the server between them.
    if (sync != null) {
      sync.onSyncServerStart();
      sync.onSyncServerFinish();
    }
  }

  public static void cancelLogin(Base callback, String operationID, String uid) {
    synchronized (Open_im_sdk.class) {
      if (loginStatus == LOGGING) loginStatus = LOGGED_OUT;
    }
    callback.onSuccess("");
  }

  public static void logout(Base callback, String operationID) {
    synchronized (Open_im_sdk.class) {
      if (!initialized) {
        callback.onError(10006, "sdk not initialized");
        return;
      }
      endSession();
    }
    callback.onSuccess("");
  }

  public static void getSelfUserInfo(Base callback, String operationID) {
    String info;
    synchronized (Open_im_sdk.class) {
      info = loginStatus == LOGGED_IN ? self.toString() : null;
    }
    if (info == null) callback.onError(10005, "not logged in");
    else callback.onSuccess(info);
  }

  /** Answers the conversation with a user (sessionType 1) or group, creating it as the core does. */
  public static void getOneConversation(Base callback, String operationID, int sessionType, String sourceID) {
    String conversation;
    synchronized (Open_im_sdk.class) {
      conversation = loginStatus == LOGGED_IN && sourceID != null && !sourceID.isEmpty()
          ? conversation(sessionType, sourceID).toString() : null;
    }
    if (conversation == null) callback.onError(10005, "conversation unavailable");
    else callback.onSuccess(conversation);
  }

  public static void setAppBackgroundStatus(Base callback, String operationID, boolean isBackground) {
    synchronized (Open_im_sdk.class) {
      if (!initialized) {
        callback.onError(10006, "sdk not initialized");
        return;
      }
      appBackground = isBackground;
    }
    callback.onSuccess("");
  }

  /** The state last reported by setAppBackgroundStatus, or null when none since init. */
  public static synchronized Boolean getAppBackgroundStatus() {
    return appBackground;
  }

  /** The network changed: a logged-in core reconnects. */
  public static void networkStatusChanged(Base callback, String operationID) {
    OnConnListener conn;
    synchronized (Open_im_sdk.class) {
      conn = loginStatus == LOGGED_IN ? connListener : null;
    }
    // Only the callbacks are played here, since there is no connection to rebuild, unlike the
    // core, which reconnects its socket.
    if (conn != null) {
      conn.onConnecting();
      conn.onConnectSuccess();
    }
    callback.onSuccess("");
  }

  /** Opens the diagnostic logging window for the given number of seconds from now. */
  public static synchronized void setDiagnosticLoggingSeconds(long seconds) {
    diagnosticUntil = System.currentTimeMillis() + seconds * 1000;
  }

  /** Seconds left in the diagnostic logging window; 0 when it is closed. */
  public static synchronized long getDiagnosticLoggingSeconds() {
    return Math.max(0, (diagnosticUntil - System.currentTimeMillis() + 999) / 1000);
  }

  /**
   * Plays the server: "messages" (a JSON array of messages for the logged-in account), "kickedOffline",
   * "tokenExpired", "selfInfo" (fields to change), or a group change ("groupMemberAdded",
   * "groupMemberDeleted", "groupMemberInfoChanged", "groupInfoChanged") with a JSON object or an
   * array of them. Returns false when no account is logged in or the kind is unknown.
   */
  public static boolean serverPush(String kind, String data) throws JSONException {
    List<Runnable> calls = new ArrayList<>();
    synchronized (Open_im_sdk.class) {
      if (loginStatus != LOGGED_IN) return false;
      final OnConnListener conn = connListener;
      switch (kind) {
        case "messages": {
          JSONArray messages = new JSONArray(data);
          JSONArray created = new JSONArray();
          JSONArray changed = new JSONArray();
          for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            int sessionType = message.optInt("sessionType");
            boolean single = sessionType == 1;
            String peer = single
                ? (account.equals(message.optString("sendID")) ? message.optString("recvID") : message.optString("sendID"))
                : message.optString("groupID");
            boolean existed = conversations.containsKey(conversationID(sessionType, peer));
            JSONObject conversation = conversation(sessionType, peer);
            if (!account.equals(message.optString("sendID"))) {
              put(conversation, "unreadCount", conversation.optInt("unreadCount") + 1);
              if (single && !message.optString("senderNickname").isEmpty()) {
                put(conversation, "showName", message.optString("senderNickname"));
              }
            }
            put(conversation, "latestMsg", message.toString());
            (existed ? changed : created).put(conversation);
          }
          final OnAdvancedMsgListener single = advancedMsgListener;
          final OnBatchMsgListener batch = batchMsgListener;
          final OnConversationListener conversationsChanged = conversationListener;
          if (messages.length() > 1 && batch != null) {
            calls.add(() -> batch.onRecvNewMessages(messages.toString()));
          } else if (single != null) {
            for (int i = 0; i < messages.length(); i++) {
              final String message = messages.getJSONObject(i).toString();
              calls.add(() -> single.onRecvNewMessage(message));
            }
          }
          if (conversationsChanged != null) {
            if (created.length() > 0) calls.add(() -> conversationsChanged.onNewConversation(created.toString()));
            if (changed.length() > 0) calls.add(() -> conversationsChanged.onConversationChanged(changed.toString()));
          }
          break;
        }
        case "kickedOffline":
        case "tokenExpired":
          endSession();
          if (conn != null) {
            calls.add(kind.equals("kickedOffline") ? conn::onKickedOffline : conn::onUserTokenExpired);
          }
          break;
        case "selfInfo": {
          JSONObject changes = new JSONObject(data);
          for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("userID")) put(self, key, changes.get(key));
          }
          final OnUserListener user = userListener;
          final String info = self.toString();
          if (user != null) calls.add(() -> user.onSelfInfoUpdated(info));
          break;
        }
        case "groupMemberAdded":
        case "groupMemberDeleted":
        case "groupMemberInfoChanged":
        case "groupInfoChanged": {
          final OnGroupListener group = groupListener;
          Object value = new org.json.JSONTokener(data).nextValue();
          JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
          if (group == null) break;
          for (int i = 0; i < items.length(); i++) {
            final String item = items.get(i).toString();
            switch (kind) {
              case "groupMemberAdded": calls.add(() -> group.onGroupMemberAdded(item)); break;
              case "groupMemberDeleted": calls.add(() -> group.onGroupMemberDeleted(item)); break;
              case "groupMemberInfoChanged": calls.add(() -> group.onGroupMemberInfoChanged(item)); break;
              default: calls.add(() -> group.onGroupInfoChanged(item));
            }
          }
          break;
        }
        default:
          return false;
      }
    }
    // Callbacks run outside the lock, as the core's own threads would call them.
    for (Runnable call : calls) call.run();
    return true;
  }

  private static void endSession() {
    loginStatus = LOGGED_OUT;
    account = null;
    self = null;
    conversations.clear();
  }

  private static String conversationID(int sessionType, String peer) {
    if (sessionType != 1) return (sessionType == 3 ? "sg_" : "g_") + peer;
    return account.compareTo(peer) < 0 ? "si_" + account + "_" + peer : "si_" + peer + "_" + account;
  }

  private static JSONObject conversation(int sessionType, String peer) {
    String id = conversationID(sessionType, peer);
    JSONObject conversation = conversations.get(id);
    if (conversation == null) {
      conversation = new JSONObject();
      put(conversation, "conversationID", id);
      put(conversation, "conversationType", sessionType);
      put(conversation, sessionType == 1 ? "userID" : "groupID", peer);
      put(conversation, "showName", peer);
      put(conversation, "faceURL", "");
      put(conversation, "recvMsgOpt", 0);
      put(conversation, "unreadCount", 0);
      conversations.put(id, conversation);
    }
    return conversation;
  }

  private static void put(JSONObject object, String key, Object value) {
    try {
      object.put(key, value);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
