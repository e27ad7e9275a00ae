/*
 * Holds a token response: access and refresh tokens, token type, expiry, device id and account.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenResponse(
    val access_token: String,
    val refresh_token: String,
    val token_type: String,
    val expires_in: Int,
    val device_id: String,
    val account: AccountDto,
)
