/*
 * Carries an optional display_name, which defaults to null when omitted.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfileUpdateRequest(
    val display_name: String? = null,
)
