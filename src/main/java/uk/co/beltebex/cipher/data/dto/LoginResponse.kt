/*
 * Login result flags plus an optional MFA token and session; every field has a default.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginResponse(
    val mfa_required: Boolean = false,
    val mfa_token: String? = null,
    val verification_required: Boolean = false,
    val session: TokenResponse? = null
)
