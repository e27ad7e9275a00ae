/*
 * Holds one device record; generateAdapter = true has Moshi's code generator produce
 * DeviceDtoJsonAdapter.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceDto(
    val id: String,
    val name: String?,
    val created_at: String,
    val last_seen_at: String?,
    val has_keys: Boolean,
)
