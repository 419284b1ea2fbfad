/*
 * Decides whether an incoming chat message should raise a native notification and derives the
 * values used to show it. eligible requires messageEligible (account, session type, content type
 * and opt-out flags) and then conversationEligible (receive options and a conversation whose type
 * and target match the message). preview picks the preview level from preferences and foreground
 * state, id hashes account and conversation into a notification ID, and identity gives a
 * per-message key. objectValue normalizes fields that may arrive either as a JSON object or as a
 * JSON string.
 */
package io.openim.messaging

import org.json.JSONObject
import java.security.MessageDigest

object NativeNotificationPolicy {
    /**
     * Returns an empty object for null, for other types or for unparseable strings, so callers can
     * chain opt calls without null checks.
     */
    fun objectValue(value: Any?): JSONObject = when (value) {
        is JSONObject -> value
        is String -> runCatching { JSONObject(value) }.getOrDefault(JSONObject())
        else -> JSONObject()
    }

    // Stable non-negative notification ID built from the first four bytes of the digest.
    fun id(account: String, conversation: String): Int {
        val digest = MessageDigest.getInstance("SHA-256").digest("$account|$conversation".toByteArray())
        // Masking the first byte with 0x7f clears the sign bit, e.g. a first byte of 0xFF
        // contributes 0x7F000000, so the result lies in 0..Int.MAX_VALUE.
        return ((digest[0].toInt() and 0x7f) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
    }

    /**
     * Each control character, newlines included, becomes a space before trimming, and the result
     * is capped at 2048 characters.
     */
    fun line(value: String): String = value.replace(Regex("[\\x00-\\x1f\\x7f]"), " ").trim().take(2048)

    /**
     * A contentType 101 single chat from "99Pay" with a depositNoticeID in ex keys as
     * "deposit:<id>"; otherwise clientMsgID, then a positive seq as text, else an empty string.
     */
    fun identity(message: JSONObject): String = message.opt("ex").let(::objectValue).optString("depositNoticeID").trim().let {
        if (message.optInt("contentType") == 101 && message.optInt("sessionType") == 1 && message.optString("sendID") == "99Pay" && it.isNotEmpty()) "deposit:$it"
        else message.optString("clientMsgID").ifEmpty { message.optLong("seq").takeIf { value -> value > 0 }?.toString().orEmpty() }
    }

    fun privateMessage(message: JSONObject, conversation: JSONObject): Boolean =
        conversation.optBoolean("isPrivateChat") || message.opt("attachedInfo").let(::objectValue).optBoolean("isPrivateChat") || message.opt("attachedInfoElem").let(::objectValue).optBoolean("isPrivateChat")

    /**
     * Only conversationType 1 can qualify, by a fixed userID or by ex declaring an official
     * account with role pay or message.
     */
    fun official(conversation: JSONObject): Boolean {
        if (conversation.optInt("conversationType") != 1) return false
        val extension = conversation.opt("ex").let(::objectValue)
        return setOf("99Pay", "99Message").contains(conversation.optString("userID")) ||
            (extension.optString("accountType") == "official" && setOf("pay", "message").contains(extension.optString("officialRole")))
    }

    /**
     * Null covers three cases: the relevant toggle is off (default on), the app is in the
     * foreground showing this conversation, or the level is "hidden"; otherwise the level defaults
     * to "detail".
     */
    fun preview(prefs: JSONObject, foreground: Boolean, active: String, conversation: String): String? {
        if (!prefs.optBoolean(if (foreground) "notifyWhenOpen" else "notifyWhenClosed", true)) return null
        if (foreground && active == conversation) return null
        val detail = prefs.optString(if (foreground) "openedPreview" else "closedPreview", "detail")
        return if (detail != "hidden") detail else null
    }

    fun messageEligible(message: JSONObject, account: String): Boolean {
        val type = message.optInt("contentType", -1)
        val session = message.optInt("sessionType")
        val attachedInfo = message.opt("attachedInfo").let(::objectValue)
        val attached = message.opt("attachedInfoElem").let(::objectValue)
        // The target is the sender for single chats and the group ID otherwise.
        val targetID = if (session == 1) message.optString("sendID") else message.optString("groupID")
        // Rejects the account's own messages and single-chat messages addressed to another recvID;
        // an empty recvID passes.
        if (account.isBlank() || targetID.isBlank() || message.optString("sendID") == account || (session == 1 && message.optString("recvID").isNotEmpty() && message.optString("recvID") != account)) return false
        if (session !in 1..3) return false
        // A missing contentType defaults to -1 and so fails the range check.
        if (type !in 0..999 || type == 113) return false
        if (type == 110 && objectValue(message.opt("customElem")).optString("description") == "assistantStream") return false
        return !attachedInfo.optBoolean("notSenderNotificationPush") && !attached.optBoolean("notSenderNotificationPush")
    }

    /**
     * recvOpt 2 blocks everything, and a missing recvMsgOpt reads as 0 and passes.
     */
    fun conversationEligible(message: JSONObject, conversation: JSONObject, recvOpt: Int): Boolean {
        val type = message.optInt("sessionType")
        val targetID = if (type == 1) message.optString("sendID") else message.optString("groupID")
        return recvOpt != 2 && conversation.optInt("recvMsgOpt") == 0 && conversation.optString("conversationID").isNotBlank() && conversation.optInt("conversationType") == type &&
            (if (type == 1) conversation.optString("userID") else conversation.optString("groupID")) == targetID
    }

    fun eligible(message: JSONObject, conversation: JSONObject, account: String, recvOpt: Int): Boolean =
        messageEligible(message, account) && conversationEligible(message, conversation, recvOpt)
}
