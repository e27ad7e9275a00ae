/*
 * Moshi request body carrying a single policy string, sent without any client-side validation.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PinPolicyRequest(val policy: String)
