/*
 * Holds one user lookup result, where only account_id must appear in JSON.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserLookupResponse(
  val account_id: String,
  val display_name: String? = null,
  val discovery_code: String? = null,
)
