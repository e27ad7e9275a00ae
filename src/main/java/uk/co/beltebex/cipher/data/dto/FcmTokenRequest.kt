/*
 * Request body with one nullable fcm_token that has no default.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class FcmTokenRequest(val fcm_token: String?)
