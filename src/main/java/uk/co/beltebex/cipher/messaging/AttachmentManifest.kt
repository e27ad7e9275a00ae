package uk.co.beltebex.cipher.messaging

import com.squareup.moshi.JsonClass

/**
 * What a message carries about its attachment: the blob id on the server, the per-file content key
 * and iv (base64), and display metadata. The blob itself holds only ciphertext.
 */
@JsonClass(generateAdapter = true)
data class AttachmentManifest(
    val attachmentId: String,
    val mime: String,
    val fileName: String,
    val size: Long,
    val keyB64: String,
    val ivB64: String,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val viewOnce: Boolean = false,
    val viewDurationMs: Long? = null,
)
