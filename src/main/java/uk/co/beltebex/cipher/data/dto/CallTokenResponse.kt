/*
 * Holds the token, url and room returned for a call.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CallTokenResponse(
    val token: String,
    val url: String,
    val room: String,
)
