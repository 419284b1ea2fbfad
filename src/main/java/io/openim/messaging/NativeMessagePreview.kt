/*
 * Builds a single-line notification preview from a message JSON object, choosing the text by
 * contentType and reading display strings from a labels object. Custom messages go to custom,
 * which first checks for a valid fund transfer or packet payload and otherwise handles call, dice
 * and hint customTypes. Every result passes through NativeNotificationPolicy.line, and an empty
 * line falls back to the unsupportedMessage tag.
 */
package io.openim.messaging

import org.json.JSONObject

object NativeMessagePreview {
    /**
     * A missing label falls back to its own key, so an absent "picture" label shows as
     * "[picture]".
     */
    private fun label(labels: JSONObject, key: String): String = labels.optString(key, key)
    private fun tag(labels: JSONObject, key: String): String = "[${label(labels, key)}]"
    private fun JSONObject.elem(name: String): JSONObject = NativeNotificationPolicy.objectValue(opt(name))

    fun text(message: JSONObject, labels: JSONObject): String {
        val text = when (message.optInt("contentType")) {
            101 -> message.elem("textElem").optString("content")
            102 -> tag(labels, "picture")
            // The duration is appended only when positive: 7 gives "[voice] 7″", and 0 adds
            // nothing.
            103 -> tag(labels, "voice") + message.elem("soundElem").optInt("duration").takeIf { it > 0 }?.let { " ${it}″" }.orEmpty()
            104 -> tag(labels, "video")
            // The file name is appended only when non-empty.
            105 -> tag(labels, "file") + message.elem("fileElem").optString("fileName").takeIf { it.isNotEmpty() }?.let { " $it" }.orEmpty()
            106 -> {
                val mention = message.elem("atTextElem")
                var value = mention.optString("text")
                val users = mention.optJSONArray("atUsersInfo")
                // Longest IDs first so that shorter IDs never replace a prefix of a longer one.
                buildList {
                    // A missing array gives zero iterations, and entries that are not JSON objects
                    // are skipped.
                    for (index in 0 until (users?.length() ?: 0)) users?.optJSONObject(index)?.let(::add)
                }.sortedByDescending { it.optString("atUserID").length }.forEach { user ->
                    val id = user.optString("atUserID")
                    // Entries without a groupNickname key leave their @id text unchanged, while an
                    // atAllTag entry shows the everyone label instead of its nickname.
                    if (id.isNotEmpty() && user.has("groupNickname")) {
                        val display = if (id == "atAllTag") label(labels, "everyone") else user.optString("groupNickname")
                        value = value.replace("@$id", "@$display")
                    }
                }
                // Any @atAllTag still in the text is replaced even when no user entry listed it.
                value.replace("@atAllTag", "@${label(labels, "everyone")}")
            }
            107 -> tag(labels, "chatRecord") + " " + message.elem("mergeElem").optString("title")
            108 -> tag(labels, "carte") + message.elem("cardElem").optString("nickname")
            109 -> tag(labels, "toolboxLocation") + " " + message.elem("locationElem").optString("description")
            110 -> custom(NativeNotificationPolicy.objectValue(message.elem("customElem").opt("data")), labels)
            114 -> message.elem("quoteElem").optString("text")
            115 -> tag(labels, "emoji")
            117 -> message.elem("advancedTextElem").optString("text")
            else -> tag(labels, "unsupportedMessage")
        }
        // A text message with empty content, for example, ends up as "[unsupportedMessage]"
        // through its label.
        return NativeNotificationPolicy.line(text).ifEmpty { tag(labels, "unsupportedMessage") }
    }

    private fun custom(payload: JSONObject, labels: JSONObject): String {
        val biz = payload.optString("biz")
        val currency = payload.optString("currency")
        val amount = payload.optString("amount")
        // BI99 amounts may have at most 2 decimal places and other currencies at most 6. For
        // example, "1.234" passes for USDT but fails for BI99.
        val precision = if (currency == "BI99") 2 else 6
        val validAssets = setOf(
            "transfer", "group_transfer", "packet_exclusive", "packet_normal", "packet_lucky",
        )
        val validCurrencies = setOf("USDT", "TRX", "BI99")
        // With no '.' this gives "", so "5" has zero decimal places and always meets the precision
        // check.
        val amountPart = amount.substringAfter('.', "")
        // The amount must contain at least one non-zero digit.
        val validFund = payload.opt("orderID") is String &&
            payload.optString("orderID").isNotBlank() &&
            biz in validAssets &&
            payload.optString("currency") in validCurrencies &&
            payload.opt("amount") is String &&
            amount.matches(Regex("[0-9]+(?:\\.[0-9]+)?")) &&
            amount.any { it in '1'..'9' } &&
            amountPart.length <= precision &&
            payload.optString("status") in setOf("open", "done", "refunded")
        // A valid fund payload also needs a non-blank string orderID, a currency from
        // validCurrencies, a digits-only amount string with an optional fractional part, and
        // status open, done or refunded.
        if (validFund) {
            val key = when (biz) {
                "group_transfer" -> "fundGroupTransfer"
                "packet_exclusive" -> "fundExclusivePacket"
                "packet_lucky" -> "fundLuckyPacket"
                "packet_normal" -> "fundPacket"
                else -> "fundTransfer"
            }
            val unit = when {
                // Packets show no amount. A BI99 transfer of "12.50" gives " 12.50 元", and a USDT
                // transfer of "3" gives " 3 USDT".
                biz.startsWith("packet_") -> ""
                currency == "BI99" -> " " + amount + " 元"
                else -> " $amount $currency"
            }
            return tag(labels, key) + unit
        }
        // Payloads that are not fund payloads carry their details in a nested data object.
        val data = NativeNotificationPolicy.objectValue(payload.opt("data"))
        return when (payload.optInt("customType")) {
            901 -> {
                val key = when (data.optString("type")) {
                    "audio" -> "callVoice"
                    "video" -> "callVideo"
                    else -> "audioAndVideoCall"
                }
                val state = when (data.optString("state")) {
                    "cancel" -> "cancelled"
                    "beCanceled" -> "cancelledByCaller"
                    "timeout" -> "callTimeout"
                    "reject" -> "rejected"
                    "beRejected" -> "rejectedByCaller"
                    "otherAccepted" -> "otherAccepted"
                    "networkError" -> "networkAnomaly"
                    else -> ""
                }
                // For hangup and beHangup the duration replaces any state label.
                if (data.optString("state") in setOf("hangup", "beHangup")) {
                    val seconds = data.optInt("duration").coerceAtLeast(0)
                    // Durations up to 3600 seconds show as mm:ss, so 3600 gives "60:00", while
                    // 3725 gives "01:02:05". Negative durations are clamped to 0 first.
                    val clock = if (seconds <= 3600) {
                        "%02d:%02d".format(seconds / 60, seconds % 60)
                    } else {
                        "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
                    }
                    tag(labels, key) + " " + label(labels, "callDuration").replace("%s", clock)
                } else tag(labels, key) + if (state.isEmpty()) "" else " " + label(labels, state)
            }
            906 -> tag(labels, "diceLabel") + run {
                val value = data.optInt("value")
                // The point count is added only for version 1 with a value from 1 to 6.
                if (data.optInt("version") == 1 && value in 1..6) " " + label(labels, "dicePoint").replace("%s", value.toString()) else ""
            }
            902 -> tag(labels, "emoji")
            910 -> label(labels, "blockedByFriendHint")
            // The %s placeholder is removed, not filled.
            911 -> label(labels, "deletedByFriendHint").replace("%s", "")
            912 -> label(labels, "removedFromGroupHint")
            913 -> label(labels, "groupDisbanded")
            else -> tag(labels, "unsupportedMessage")
        }
    }
}
