/*
 * Moshi DTO pairing an integer key_id with its public_key string; snake_case names are the JSON
 * keys.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OneTimePrekeyDto(
    val key_id: Int,
    val public_key: String,
)
