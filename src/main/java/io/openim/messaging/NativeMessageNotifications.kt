/*
 * Turns new-message events from the native IM runtime into Android notifications, and keeps them
 * in step with the signed-in account and its settings. Events are checked, de-duplicated and held
 * in a queue that keeps one pending message per conversation. The queue is drained one message at
 * a time on the main thread, through two async lookups (self info, then the conversation). The
 * message is then posted, and posted again when an avatar bitmap arrives from a single background
 * worker. An epoch counter and a per-notification version number let that async work see that it
 * is stale and drop its result. Nothing is shown until configure has set an account that matches
 * the runtime's current account.
 */
package io.openim.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.LruCache

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import io.openim.MainActivity
import io.openim.flutter_openim_sdk.runtime.NativeIMRuntime

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import open_im_sdk_callback.Base

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A process-wide singleton made through get; its constructor registers it with the runtime as an
 * event sink.
 */
class NativeMessageNotifications private constructor(private val context: Context) : NativeIMRuntime.EventSink {
  private val main = Handler(Looper.getMainLooper())
  private val core = NativeIMRuntime.get()
  private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val store = context.getSharedPreferences("native_im_notifications_v1", Context.MODE_PRIVATE)
  private var configuration = JSONObject()
  private var account = ""
  private var session = ""
  private var activeConversation = ""
  /**
   * True while a drain's lookup chain is in flight, so only one message is resolved at a time.
   */
  private var busy = false
  private var suppressed = false
  /**
   * Set while drainTask is posted but not yet run, so that a burst of events posts it only once.
   */
  private var drainScheduled = false
  private val drainTask = Runnable { drainScheduled = false; drain() }
  /**
   * Maps conversationID to a pair of (conversationRevision when stored, conversation row), capped
   * at 128 entries with the oldest inserted dropped first.
   */
  private val conversations = LinkedHashMap<String, Pair<Long, JSONObject>>()
  /**
   * Pending messages keyed "sessionType|sourceID"; a newer message for the same key replaces the
   * older one in place.
   */
  private val queue = LinkedHashMap<String, JSONObject>()
  private val seen = LinkedHashSet<String>()
  /**
   * Maps notification id to the serial of its newest post; a later post whose version no longer
   * matches is skipped.
   */
  private val versions = LinkedHashMap<Int, Long>()
  /**
   * Decoded on first use at a quarter of each dimension (inSampleSize 4); null if the asset cannot
   * be read.
   */
  private val fallbackAvatar by lazy {
    runCatching { context.assets.open("flutter_assets/assets/img/99chat_logo.png").use {
      BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
    } }.getOrNull()
  }
  /**
   * Holds up to 16 URLs, each with the elapsedRealtime at which its bitmap was loaded.
   */
  private val avatarCache = LruCache<String, Pair<Long, Bitmap>>(16)
  /**
   * One worker with a 16-slot queue; tasks beyond that are dropped without error, and the thread
   * exits after 30 s idle.
   */
  private val avatars = ThreadPoolExecutor(
    1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(16), ThreadPoolExecutor.DiscardPolicy(),
  ).apply { allowCoreThreadTimeOut(true) }
  private var ringtone: Ringtone? = null
  private var lastAlert = 0L
  /**
   * Volatile because avatar tasks read it on the worker thread; each invalidate increments it.
   */
  @Volatile private var epoch = 0L
  private var serial = 0L
  private var metadataRevision = 0L
  private var conversationRevision = 0L
  /**
   * Latest globalRecvMsgOpt from self info; the value 2 triggers invalidate.
   */
  private var globalOption = 0

  init {
    core.attachApplication(context)
    core.addNativeSink(this)
  }

  @Throws(JSONException::class)
  fun configure(value: JSONObject) {
    val owner = value.optString("accountID")
    // Throws IllegalArgumentException unless accountID is non-blank and equal to the runtime's
    // current account.
    require(owner.isNotBlank() && owner == core.accountID()) { "Notification account does not own SDK" }
    val key = value.optString("sessionKey")
    require(key.isNotBlank()) { "Notification session is required" }
    // Throws JSONException when "preferences" is missing, which is why the method is marked
    // @Throws.
    val next = value.getJSONObject("preferences")
    // Settings are compared as serialized strings, so a change of account, session or preferences
    // drops queued and posted messages. The same keys in a different order also count as a change.
    if (account != owner || session != key || configuration.toString() != next.toString()) {
      // Parsing the string yields a separate object, so later changes to the caller's JSON do not
      // reach configuration.
      invalidate(); configuration = JSONObject(next.toString())
    }
    account = owner; session = key; activeConversation = value.optString("activeConversationID")
    suppressed = value.optBoolean("suppressSound")
    if (suppressed) ringtone?.stop()
    // Stored under the account ID; present reads this copy back and falls back to configuration.
    store.edit().putString(owner, configuration.toString()).apply()
    // Removes any notification for the conversation the foreground app says is open.
    if (core.isForeground() && activeConversation.isNotEmpty()) {
      cancel(NativeNotificationPolicy.id(owner, activeConversation))
    }
  }

  /**
   * A null argument always clears; otherwise the clear only happens when the given session matches
   * the current one.
   */
  fun clear(expected: String?) {
    if (expected != null && expected != session) return
    invalidate(); seen.clear(); conversations.clear(); account = ""; session = ""; activeConversation = ""
    context.stopService(Intent(context, IMService::class.java))
  }

  /**
   * Removing the version also makes any pending avatar repost for this id skip itself.
   */
  fun cancel(notificationId: Int) { versions.remove(notificationId); manager.cancel(notificationId) }

  /**
   * Raising epoch makes in-flight lookups and avatar tasks give up. Only notifications carrying
   * this class's marker extra are cancelled.
   */
  private fun invalidate() {
    main.removeCallbacks(drainTask); drainScheduled = false
    epoch += 1; queue.clear(); versions.clear(); ringtone?.stop()
    manager.activeNotifications.filter { it.notification.extras.getBoolean("99chat.native.message") }
      .forEach { manager.cancel(it.id) }
  }

  override fun onEvent(method: String, payload: Map<String, Any?>?) {
    val data = payload ?: return
    val kind = data["type"] as? String ?: return
    if (kind == "onFlutterDetached") {
      activeConversation = ""; suppressed = false; return
    }
    if (kind == "onSessionCleared") { clear(null); return }
    // Every event below is ignored until configure has set an account that the runtime still
    // reports.
    if (account.isEmpty() || account != core.accountID()) return
    if (method == "userListener" && kind == "onSelfInfoUpdated") {
      metadataRevision += 1
      // The self info is read from data["data"]; a missing key gives 0.
      globalOption = NativeNotificationPolicy.objectValue(data["data"]).optInt("globalRecvMsgOpt")
      if (globalOption == 2) invalidate()
    }
    if (method == "conversationListener" && (kind == "onConversationChanged" || kind == "onNewConversation")) {
      // A payload that does not parse as an array ends handling of this event.
      val rows = runCatching { JSONArray(data["data"].toString()) }.getOrNull() ?: return
      for (index in 0 until rows.length()) rows.optJSONObject(index)?.let {
        conversationRevision += 1
        conversations[it.optString("conversationID")] = conversationRevision to it
        if (conversations.size > 128) conversations.remove(conversations.keys.first())
        // A nonzero recvMsgOpt or an unread count of 0 removes that conversation's notification.
        if (it.optInt("recvMsgOpt") != 0 || it.optInt("unreadCount") == 0) {
          cancel(NativeNotificationPolicy.id(account, it.optString("conversationID")))
        }
      }
    }
    if (method != "advancedMsgListener" || kind != "onRecvNewMessage" ||
      account.isEmpty() || account != core.accountID()) return
    val msg = (data["data"] as? Map<*, *>)?.get("message") as? String ?: return
    // 262_144 characters is 256 Ki; larger message strings are skipped before parsing.
    if (msg.length > 262_144) { Log.w("NativeIMNotify", "Oversized notification preview omitted"); return }
    val message = runCatching { JSONObject(msg) }.getOrNull() ?: return
    if (!NativeNotificationPolicy.messageEligible(message, account)) return
    // Single chats (sessionType 1) are keyed by sender, all other types by group.
    val source = message.optString(if (message.optInt("sessionType") == 1) "sendID" else "groupID")
    val seenIdentity = NativeNotificationPolicy.identity(message)
    if (source.isBlank() || seenIdentity.isBlank()) return
    // Drop repeated deliveries of the same message within this session.
    val key = session + "|" + source + "|" + seenIdentity
    if (!seen.add(key)) return
    // Keeps at most 512 keys, evicting the oldest inserted.
    if (seen.size > 512) seen.remove(seen.first())
    // Only the latest pending message per conversation is kept.
    val latest = message.optInt("sessionType").toString() + "|" + source
    // Example: with 64 pending entries, a new conversation evicts the oldest one, while an
    // existing key is simply overwritten and keeps its position.
    if (queue.size >= 64 && !queue.containsKey(latest)) {
      queue.remove(queue.keys.first()); Log.w("NativeIMNotify", "Notification queue coalesced at capacity")
    }
    queue[latest] = message
    if (!busy && !drainScheduled) {
      // Handler.post returns false when the looper is exiting; drain then runs inline.
      drainScheduled = main.post(drainTask)
      if (!drainScheduled) drain()
    }
  }

  /**
   * Takes the oldest queued message and snapshots the epoch, revisions and account. It then
   * fetches self info and the conversation and calls present on the main thread, and every path
   * that sets busy ends in drainFinish.
   */
  private fun drain() {
    if (busy || queue.isEmpty()) return
    val first = queue.entries.first(); val message = first.value; queue.remove(first.key)
    val epochAt = epoch; val metadata = metadataRevision; val conversationAt = conversationRevision; val owner = account
    // Returning here leaves busy false and discards the message just dequeued.
    if (owner.isEmpty() || owner != core.accountID()) return
    busy = true
    // The callbacks may arrive on any thread, so each one posts back to main before touching
    // state.
    core.readSelf(object : Base {
      // A failed lookup still releases busy and moves on to the next queued message.
      override fun onError(code: Int, reason: String?) { main.post { Log.w("NativeIMNotify", "Self lookup failed code=$code"); drainFinish(this@NativeMessageNotifications) } }
      override fun onSuccess(data: String?) {
        main.post {
          if (epoch != epochAt || account != owner || core.accountID() != owner) {
            drainFinish(this@NativeMessageNotifications); return@post
          }
          globalOption = NativeNotificationPolicy.objectValue(data).optInt("globalRecvMsgOpt")
          val sessionType = message.optInt("sessionType")
          val key = message.optString(if (sessionType == 1) "sendID" else "groupID")
          core.readConversation(sessionType, key, object : Base {
            override fun onError(code: Int, reason: String?) { main.post { Log.w("NativeIMNotify", "Conversation lookup failed code=$code"); drainFinish(this@NativeMessageNotifications) } }
            override fun onSuccess(conversationData: String?) {
              main.post {
                try {
                  // A self-info update (metadataRevision) during the lookup also discards this
                  // message.
                  if (epoch != epochAt || account != owner || core.accountID() != owner || metadata != metadataRevision) return@post
                  val read = NativeNotificationPolicy.objectValue(conversationData)
                  // Prefer a conversation update received after the lookup started.
                  val remembered = conversations[read.optString("conversationID")]
                  // Example: if the lookup started at conversationAt 5 and an event stored
                  // revision 7 meanwhile, the stored row wins over the fetched one.
                  val conversation = if (remembered != null && remembered.first > conversationAt) remembered.second else read
                  present(message, conversation)
                } catch (error: RuntimeException) {
                  Log.w("NativeIMNotify", "Notification unavailable: ${error.javaClass.simpleName}")
                } finally { drainFinish(this@NativeMessageNotifications) }
              }
            }
          })
        }
      }
    })
  }

  private fun present(message: JSONObject, conversation: JSONObject) {
    if (!NativeNotificationPolicy.conversationEligible(message, conversation, globalOption)) return
    // Counts as foreground only when the app is in front and a Flutter engine is attached.
    val foreground = core.isForeground() && core.hasFlutter()
    val config = NativeNotificationPolicy.objectValue(store.getString(account, configuration.toString()))
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Sound is held back when the app asked for suppression or the audio mode is not normal, such
    // as during a call.
    val quiet = suppressed || audio.mode != AudioManager.MODE_NORMAL
    // In the foreground, the alert is played directly rather than through the notification.
    if (foreground && !quiet) foregroundAlert(config)
    val conversationID = conversation.optString("conversationID")
    // A null preview means no notification; "none" and "content" hide the sender, title and
    // avatar.
    val preview = NativeNotificationPolicy.preview(
      config, foreground, activeConversation, conversationID,
    ) ?: return
    val labels = config.optJSONObject("labels") ?: JSONObject()
    // Default body label, replaced below only for "detail" or "content" previews.
    var body = labels.optString("offlineMessage", "\u4f60\u6536\u5230\u4e86\u4e00\u6761\u65b0\u6d88\u606f")
    val hidden = preview == "none" || preview == "content"
    // Group styling applies only to non-single chats with the sender visible.
    val group = message.optInt("sessionType") != 1 && !hidden
    val sender = if (hidden) "" else NativeNotificationPolicy.line(message.optString("senderNickname"))
    // The conversation's face URL is preferred; the sender's is used only for single chats.
    val avatarURL = if (hidden) "" else conversation.optString("faceURL").ifEmpty { if (!group) message.optString("senderFaceUrl") else "" }
    var title = if (hidden) body else NativeNotificationPolicy.line(conversation.optString("showName"))
    if (!hidden && title.isEmpty()) {
      title = if (group) labels.optString("groupChat", "\u7fa4\u804a") else sender.ifEmpty { body }
    }
    // "content" hides who sent the message but still shows its text unless the message is private.
    if (preview == "detail" || preview == "content") {
      if (!NativeNotificationPolicy.privateMessage(message, conversation)) {
        body = NativeMessagePreview.text(message, labels)
      }
    }
    val id = NativeNotificationPolicy.id(account, conversationID)
    val version = ++serial; versions[id] = version
    // Past 128 tracked ids, the oldest is cancelled, and that also removes its notification.
    if (versions.size > 128) cancel(versions.keys.first())
    // Payload passed back to MainActivity through the tap and reply intents.
    val details = JSONObject().put("version", 1).put("accountID", account)
      .put("sessionKey", session).put("conversationID", conversationID)
      .put("sessionType", message.optInt("sessionType"))
      .put("sourceID", message.optString(if (message.optInt("sessionType") == 1) "sendID" else "groupID"))
      .put("messageID", message.optString("clientMsgID").ifEmpty { message.optLong("seq").toString() })
    val alert = !foreground && !quiet
    val sound = alert && config.optBoolean("messageSoundEnabled", true)
    val vibrate = alert && config.optBoolean("vibration", true)
    val selectedSound = soundID(config)
    // Channel sound and vibration cannot change after creation on Android O+, so each combination
    // gets its own channel ID. For example, sound "crisp" with vibration gives
    // "chat_messages_v2_crisp_v1", and silent without vibration gives
    // "chat_messages_v2_silent_v0".
    val channel = "chat_messages_v2_" + (if (sound) selectedSound + "_v" else "silent_v") + if (vibrate) "1" else "0"
    // getIdentifier returns 0 when no such raw resource exists.
    val rawID = context.resources.getIdentifier("chat_message_$selectedSound", "raw", context.packageName)
    val soundUri = Uri.parse("android.resource://${context.packageName}/$rawID")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        NotificationChannel(channel, "Chat messages", NotificationManager.IMPORTANCE_HIGH).apply {
          description = "New chat messages and quick replies"; enableVibration(vibrate)
          setSound(if (sound) soundUri else null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        },
      )
    }
    val builder = NotificationCompat.Builder(context, channel)
      .setSmallIcon(context.applicationInfo.icon).setContentTitle(title)
      .setContentText(NativeNotificationPolicy.line(body)).setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setAutoCancel(true).setContentIntent(presentIntent(id, version, details, "open"))
      .setSound(if (sound) soundUri else null)
      .setVibrate(if (vibrate) longArrayOf(0, 200) else longArrayOf(0))
      .addExtras(Bundle().apply { putBoolean("99chat.native.message", true) })
    // Quick reply is offered unless disabled in settings or the conversation is official.
    if (config.optBoolean("quickReply", true) && !NativeNotificationPolicy.official(conversation)) {
      val replyLabel = labels.optString("reply", "\u56de\u590d")
      builder.addAction(NotificationCompat.Action.Builder(
        0, replyLabel, presentIntent(id, version, details, ACTION_REPLY),
      ).addRemoteInput(RemoteInput.Builder(REPLY).setLabel(replyLabel).build())
        .setAllowGeneratedReplies(true).build())
    }
    val epochAt = epoch
    // The first post uses the fallback avatar and plays sound and vibration; an avatar repost is
    // silent.
    presentShow(epochAt, id, version, details, conversationID, preview, builder, fallbackAvatar, true)
    if (avatarURL.startsWith("https://") || avatarURL.startsWith("http://")) {
      avatars.execute {
        if (epoch != epochAt) return@execute
        val now = android.os.SystemClock.elapsedRealtime()
        // A cached bitmap is reused for 5 minutes (300_000 ms) before it is fetched again.
        avatarCache[avatarURL]?.takeIf { now - it.first < 300_000 }?.second?.let { avatar ->
          main.post { showAvatarResult(this@NativeMessageNotifications, avatar, epochAt, id, version, details, conversationID, preview, builder) }; return@execute
        }
        // Any fetch or decode failure leaves the fallback avatar in place.
        val avatar = fetchAvatar(avatarURL) ?: return@execute
        avatarCache.put(avatarURL, now to avatar)
        main.post { showAvatarResult(this@NativeMessageNotifications, avatar, epochAt, id, version, details, conversationID, preview, builder) }
      }
    }
  }

  /**
   * Unknown sound names fall back to "preview000", so the raw resource lookup always uses a name
   * from this list.
   */
  private fun soundID(config: JSONObject): String {
    val value = config.optString("messageSound", "preview000")
    return if (value in setOf("preview000", "crisp", "soft", "chime", "preview", "preview1", "preview04")) value else "preview000"
  }

  private fun foregroundAlert(config: JSONObject) {
    val now = android.os.SystemClock.elapsedRealtime()
    // At most one foreground alert per 500 ms.
    if (now - lastAlert < 500) return
    lastAlert = now
    if (config.optBoolean("messageSoundEnabled", true)) {
      ringtone?.stop()
      val rawID = context.resources.getIdentifier("chat_message_${soundID(config)}", "raw", context.packageName)
      ringtone = RingtoneManager.getRingtone(
        context, Uri.parse("android.resource://${context.packageName}/$rawID"),
      )
      ringtone?.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
      ringtone?.play()
    }
    if (config.optBoolean("vibration", true)) {
      val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
      else @Suppress("DEPRECATION") vibrator.vibrate(200)
    }
  }

  /**
   * Returns null on any error, including bad URLs, timeouts, oversized bodies and undecodable
   * data.
   */
  private fun fetchAvatar(url: String): Bitmap? = runCatching {
    val connection = (URL(url).openConnection() as HttpURLConnection)
    try {
      connection.connectTimeout = 4_000; connection.readTimeout = 4_000
      val bytes = connection.inputStream.use { readBytesBounded(it, 4 * 1024 * 1024) }
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
      // Decoding only the bounds first avoids allocating a full-size bitmap for data that is not
      // an image.
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
      // Downsample so the longer edge is at most 128 px.
      val options = BitmapFactory.Options().apply { inSampleSize = 1 }
      // Example: 1000x600 gives sample sizes 2, 4 then 8, since 1000/8 = 125 ≤ 128, for about
      // 125x75.
      while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 128) {
        options.inSampleSize *= 2
      }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    } finally {
      connection.disconnect()
    }
  }.getOrNull()

  /**
   * Reads until end of stream, failing with IllegalArgumentException past maxBytes or after 10 s.
   * The deadline is checked only between reads, and each read is limited by the connection's read
   * timeout.
   */
  private fun readBytesBounded(input: InputStream, maxBytes: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    val deadline = android.os.SystemClock.elapsedRealtime() + 10_000
    while (android.os.SystemClock.elapsedRealtime() < deadline) {
      val read = input.read(buffer)
      if (read < 0) return out.toByteArray()
      // Example: 4 MiB is 4 * 1024 * 1024 = 4_194_304 bytes; a read that would pass that aborts
      // the fetch.
      require(out.size() + read <= maxBytes)
      out.write(buffer, 0, read)
    }
    throw IllegalArgumentException("Failed requirement.")
  }

  private fun presentIntent(
    id: Int,
    version: Long,
    details: JSONObject,
    action: String,
  ): PendingIntent {
    // Action and data URI include the id, version and action, so tap and reply intents for
    // different posts never match as the same PendingIntent.
    val intent = Intent(context, MainActivity::class.java).setAction("99chat.message.$action")
      .setData(Uri.parse("chat99://message/$id/$version/$action"))
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(PAYLOAD, details.toString()).putExtra(ACTION, action).putExtra(ID, id)
    // The reply intent must stay mutable so the system can attach the remote input.
    val mutability = when {
      // From Android S a mutability flag is required; reply uses FLAG_MUTABLE there, and before S
      // 0 leaves it mutable.
      action == ACTION_REPLY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
      action != ACTION_REPLY -> PendingIntent.FLAG_IMMUTABLE
      else -> 0
    }
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
    // payload.
    return PendingIntent.getActivity(context, id, intent, mutability or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Final gate for both the first post and the avatar repost.
   */
  private fun presentShow(
    epochAt: Long,
    id: Int,
    version: Long,
    details: JSONObject,
    conversationID: String,
    preview: String,
    builder: NotificationCompat.Builder,
    avatar: Bitmap?,
    playFeedback: Boolean,
  ) {
    // Skip stale posts: session, notification version or preview mode may have changed meanwhile.
    if (epoch != epochAt || versions[id] != version || details.optString("sessionKey") != session || account != core.accountID()) return
    val visible = core.isForeground() && core.hasFlutter()
    // Skipped if the preview mode computed now differs from when the post was built, or if the
    // user is viewing this conversation.
    if (NativeNotificationPolicy.preview(configuration, visible, activeConversation, conversationID) != preview ||
      visible && activeConversation == conversationID) return
    avatar?.let { builder.setLargeIcon(it) }
    // The repost updates the icon without sound or vibration.
    builder.setOnlyAlertOnce(!playFeedback).setSilent(!playFeedback)
    manager.notify(id, builder.build())
  }

  companion object {
    const val ACTION = "99chat.native.notification.action"
    const val PAYLOAD = "99chat.native.notification.payload"
    const val ID = "99chat.native.notification.id"
    const val REPLY = "99chat.native.notification.reply"
    private const val ACTION_REPLY = "reply"
    /**
     * Synchronized so concurrent callers share one instance, built on the application context so
     * no Activity is held.
     */
    @JvmStatic @Synchronized fun get(context: Context): NativeMessageNotifications {
      var value = instance
      if (value == null) { value = NativeMessageNotifications(context.applicationContext); instance = value }
      return value
    }

    private fun showAvatarResult(
      notifications: NativeMessageNotifications,
      avatar: Bitmap?,
      epochAt: Long,
      id: Int,
      version: Long,
      details: JSONObject,
      conversationID: String,
      preview: String,
      builder: NotificationCompat.Builder,
    ) { runCatching { notifications.presentShow(epochAt, id, version, details, conversationID, preview, builder, avatar, false) } }
    /**
     * Clears busy and goes straight on to the next queued message.
     */
    private fun drainFinish(notifications: NativeMessageNotifications) { notifications.busy = false; notifications.drain() }

    private var instance: NativeMessageNotifications? = null
  }
}
