/*
 * Holds one fetched message with property names matching its JSON keys; only expires_at may be
 * null, every other field is required.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class FetchedMessageDto(
  public val envelope_id: String,
  public val message_id: String,
  public val seq: Long,
  public val conversation_id: String,
  public val sender_account_id: String,
  public val sender_device_id: String,
  public val type: String,
  public val created_at: String,
  public val expires_at: String?,
  public val ciphertext: String,
)
