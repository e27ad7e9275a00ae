/*
 * Pairs a device_id with whether that device is online, for JSON.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DevicePresenceDto(
    val device_id: String,
    val online: Boolean,
)
