/*
 * Moshi response holding two integer counts, ec_available and kyber_available, read directly from
 * JSON.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrekeyCountResponse(
    val ec_available: Int,
    val kyber_available: Int,
)
