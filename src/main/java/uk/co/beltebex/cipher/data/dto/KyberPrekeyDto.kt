/*
 * Key record holding an integer id and public key and signature strings.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KyberPrekeyDto(
    val key_id: Int,
    val public_key: String,
    val signature: String,
)
