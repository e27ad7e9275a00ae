/*
 * Holds a device's prekey bundle for JSON mapping. kyber_prekey and protocol_version default to
 * null and 1 when absent, and one_time_prekey may be null.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DevicePrekeyBundleDto(
    val device_id: String,
    val registration_id: Int,
    val identity_key: String,
    val signed_prekey_id: Int,
    val signed_prekey_public: String,
    val signed_prekey_signature: String,
    val one_time_prekey: OneTimePrekeyDto?,
    val kyber_prekey: KyberPrekeyDto? = null,
    val protocol_version: Int = 1,
)
