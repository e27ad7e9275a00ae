package uk.co.beltebex.cipher.data.dto

import com.squareup.moshi.JsonClass

/**
 * Moshi reads it through AppVersionManifestJsonAdapter. Absent optional fields take these defaults.
 */
@JsonClass(generateAdapter = true)
data class AppVersionManifest(
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val notes: String? = null,
    val min_supported_version_code: Int = 0,
    val sha256: String? = null,
)
