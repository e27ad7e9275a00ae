/*
 * Response body holding a required, non-null discovery_code string.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class DiscoveryCodeResponse(val discovery_code: String)
