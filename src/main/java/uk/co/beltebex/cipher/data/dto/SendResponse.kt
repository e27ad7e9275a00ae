/*
 * Data class of three required values, message_id, seq and created_at, read and written by
 * SendResponseJsonAdapter.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SendResponse(val message_id: String, val seq: Long, val created_at: String)
