/*
 * Outgoing send body; omitted arguments default to type "text", empty lists and no fanout
 * ciphertext.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SendRequest(
  public val type: String = "text",
  public val envelopes: List<EnvelopeInDto> = emptyList(),
  public val fanout_ciphertext: String? = null,
  public val attachment_ids: List<String> = emptyList(),
)
