/*
 * Response body holding one account and its devices, both required.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
    val account: AccountDto,
    val devices: List<DeviceDto>,
)
