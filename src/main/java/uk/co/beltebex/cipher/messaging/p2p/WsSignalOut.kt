package uk.co.beltebex.cipher.messaging.p2p

import com.squareup.moshi.JsonClass

/** A frame we send up: type + to_device, optional payload. */
@JsonClass(generateAdapter = true)
data class WsSignalOut(
  val type: String,
  val to_device: String,
  val payload: String? = null,
)
