/*
 * Login request carrying an MFA token, a code and an optional client device id.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Login2faRequest(
    val mfa_token: String,
    val code: String,
    val client_device_id: String? = null,
)
