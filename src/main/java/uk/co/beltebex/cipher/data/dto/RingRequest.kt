/*
 * Holds a call_id and a string-to-string invites map.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class RingRequest(
  public val call_id: String,
  public val invites: Map<String, String>,
)
