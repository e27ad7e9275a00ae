/*
 * Presence for one account: per-device entries plus an any_online flag, all required.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserPresenceResponse(
  val account_id: String,
  val devices: List<DevicePresenceDto>,
  val any_online: Boolean,
)
