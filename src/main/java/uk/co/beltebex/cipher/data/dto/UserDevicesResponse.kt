package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

// User Devices Response
@JsonClass(generateAdapter = true)
data class UserDevicesResponse(
    val account_id: String,
    val devices: List<DevicePrekeyBundleDto>
)
