/*
 * Data class of a required account_id and an optional until value.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SilenceRequest(val account_id: String, val until: String?)
