/*
 * Holds a single required integer named rung.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class RingResponse(
  public val rung: Int,
)
