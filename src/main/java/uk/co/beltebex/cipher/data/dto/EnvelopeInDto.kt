/*
 * Request envelope pairing a recipient device id with a ciphertext; both fields are required.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnvelopeInDto(val recipient_device_id: String, val ciphertext: String)
