/*
 * Holds lists of OneTimePrekeyDto and KyberPrekeyDto; each defaults to an empty list when its JSON
 * field is absent.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrekeyRefill(
    val one_time_prekeys: List<OneTimePrekeyDto> = emptyList(),
    val one_time_kyber_prekeys: List<KyberPrekeyDto> = emptyList(),
)
