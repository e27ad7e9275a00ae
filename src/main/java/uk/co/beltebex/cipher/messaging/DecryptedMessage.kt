package uk.co.beltebex.cipher.messaging

/** A stored message as the screens show it: plaintext, attachment metadata and any call record. */
data class DecryptedMessage(
    val messageId: String,
    val senderAccountId: String,
    val text: String,
    val seq: Long,
    val mine: Boolean,
    val createdAt: Long,
    val kind: String = "text",
    val mime: String? = null,
    val fileName: String? = null,
    val size: Long? = null,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val localPath: String? = null,
    val viewOnce: Boolean = false,
    val viewDurationMs: Long? = null,
    val viewedAt: Long? = null,
    val call: CallRecord? = null,
) {
    val isCall: Boolean get() = kind == "call"

    /** Every kind other than plain text and call records carries a file. */
    val isAttachment: Boolean get() = !isCall && kind != "text"
}
