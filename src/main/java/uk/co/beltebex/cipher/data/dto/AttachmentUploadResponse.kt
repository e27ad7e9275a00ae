/*
 * Carries an id string and a Long size, both required in JSON.
 */
package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AttachmentUploadResponse(
    val id: String,
    val size: Long,
)
