/*
 * Holds a two-factor setup reply: the secret and its otpauth URI.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TwoFASetupResponse(
    val secret: String,
    val otpauth_uri: String
)
