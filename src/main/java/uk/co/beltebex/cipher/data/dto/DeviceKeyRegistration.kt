/*
 * Holds a device's public key bundle for registration (identity key, signed prekey with signature,
 * one-time and Kyber prekeys, protocol version, optional token), serialized through Moshi.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

/**
 * JSON keys are the snake_case property names as written, and fields with defaults may be missing
 * from parsed input.
 */
@JsonClass(generateAdapter = true)
data class DeviceKeyRegistration(
    val registration_id: Int,
    val identity_key: String,
    val signed_prekey_id: Int,
    val signed_prekey_public: String,
    val signed_prekey_signature: String,
    val one_time_prekeys: List<OneTimePrekeyDto>,
    val kyber_last_resort: KyberPrekeyDto? = null,
    val one_time_kyber_prekeys: List<KyberPrekeyDto> = emptyList(),
    val protocol_version: Int = 1,
    /** Optional FCM token. */
    val fcm_token: String? = null
)
