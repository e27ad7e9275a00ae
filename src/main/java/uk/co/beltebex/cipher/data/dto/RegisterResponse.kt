/*
 * Registration response: a status string plus an email that may be absent.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterResponse(
  val status: String,
  val email: String? = null,
)
