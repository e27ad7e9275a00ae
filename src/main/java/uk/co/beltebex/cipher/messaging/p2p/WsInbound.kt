package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonClass

/**
 * Tolerant decode of server-pushed WS frames. Unknown fields are ignored
 * by Moshi; everything but `type` is read optionally.
 */
@JsonClass(generateAdapter = true)
data class WsInbound(
  val type: String,
  val from_account: String? = null,
  val from_device: String? = null,
  val payload: String? = null,
  val conversation_id: String? = null,
)
