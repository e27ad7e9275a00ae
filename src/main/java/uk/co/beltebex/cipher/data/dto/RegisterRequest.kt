/*
 * Registration request body; device_name is optional and defaults to null when left out.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterRequest(
  val email: String,
  val password: String,
  val display_name: String,
  val device_name: String? = null,
)
