/*
 * Request body carrying a required list of envelope ids.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AckRequest(val envelope_ids: List<String>)
