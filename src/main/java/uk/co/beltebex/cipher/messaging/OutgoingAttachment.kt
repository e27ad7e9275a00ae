package uk.co.beltebex.cipher.messaging

import android.net.Uri

/** A picked/captured local file to be attached to an outgoing message. `size` is the raw size. */
data class OutgoingAttachment(
    val kind: String,
    val source: Uri,
    val size: Long,
    val mime: String,
    val fileName: String,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val viewOnce: Boolean = false,
    val viewDurationMs: Long? = null,
)
