/*
 * Account record decoded from JSON: id is required, and every other field defaults to null or
 * false.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AccountDto(
    val id: String,
    val display_name: String? = null,
    val discovery_code: String? = null,
    val avatar_url: String? = null,
    val email: String? = null,
    val email_verified: Boolean = false,
    val totp_enabled: Boolean = false,
)
