/*
 * Login body: email and password required; device_name and client_device_id default to null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String? = null,
    val client_device_id: String? = null
)
