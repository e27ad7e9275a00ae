package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonClass

/**
 * On-wire message payload.
 *
 *   { "v": 1, "kind": "text", "text": "hi" }
 *   { "v": 1, "kind": "image", "attachment": { ... } }               attachment-only message
 *
 * [text] is nullable: Moshi leaves it null for attachment-only messages. [attachment]
 * carries the manifest when the message had a file attached; [call] carries a call record.
 */
@JsonClass(generateAdapter = true)
data class MessagePayload(
    val v: Int = 1,
    val kind: String = "text",
    val text: String? = null,
    val attachment: AttachmentManifest? = null,
    val call: CallRecord? = null,
) {
    companion object {
        fun text(s: String) = MessagePayload(kind = "text", text = s)
        fun call(record: CallRecord) = MessagePayload(kind = "call", text = record.summaryText(), call = record)
    }
}

/** Format a call duration (ms) compactly: `42s`, `4m 07s`, `1h 02m 03s`. */
fun formatCallDuration(ms: Long): String {
    // Milliseconds are truncated to whole seconds, so 999 gives "0s" and 3723000 gives "1h 02m
    // 03s".
    val total = ms / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours never roll over into days, so 90000000 ms yields "25h 00m 00s".
    return when {
        h > 0 -> "%dh %02dm %02ds".format(h, m, s)
        m > 0 -> "%dm %02ds".format(m, s)
        else -> "${s}s"
    }
}
