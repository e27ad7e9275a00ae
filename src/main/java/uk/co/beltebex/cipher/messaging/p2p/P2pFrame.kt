package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonClass

/**
 * The over-the-data-channel JSON framing for P2P messages.
 */
@JsonClass(generateAdapter = true)
data class P2pFrame(
    val p2p: String,
    val id: String,
    val kind: String? = null,
    val mime: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val w: Int? = null,
    val h: Int? = null,
    val seq: Int? = null,
    val data: String? = null,
)
