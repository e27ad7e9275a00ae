/*
 * JSON body carrying one email address under the key email.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EmailResendRequest(
    val email: String,
)
