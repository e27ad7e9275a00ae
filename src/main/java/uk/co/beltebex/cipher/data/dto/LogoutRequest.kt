/*
 * Logout body carrying one required refresh token with no default.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogoutRequest(
    val refresh_token: String
)
