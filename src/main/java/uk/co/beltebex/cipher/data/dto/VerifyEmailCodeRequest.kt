/*
 * Request body pairing an email with its verification code, with optional device fields.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyEmailCodeRequest(
  val email: String,
  val code: String,
  val device_name: String? = null,
  val client_device_id: String? = null,
)
