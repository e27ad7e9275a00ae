package uk.co.beltebex.cipher.messaging.p2p

/**
 * One message carried over a direct P2P data channel.
 *
 * @param text plaintext body, or a filename for an attachment.
 * @param receivedAt time the message was received.
 */
data class P2pMessage(
    val id: String,
    val text: String,
    val mine: Boolean,
    val receivedAt: Long,
    val kind: String = "text",
    val mime: String? = null,
    val fileName: String? = null,
    val localPath: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
