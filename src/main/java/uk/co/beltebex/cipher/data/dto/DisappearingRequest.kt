/*
 * Request body with a single nullable ttl_seconds value and no default.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class DisappearingRequest(val ttl_seconds: Int?)
