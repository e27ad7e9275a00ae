/*
 * Moshi request body whose single duration_seconds field may be null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationMuteRequest(
    val duration_seconds: Long?,
)
