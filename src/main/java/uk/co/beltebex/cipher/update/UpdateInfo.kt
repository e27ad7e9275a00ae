package uk.co.beltebex.cipher.update

/**
 * One available release. The worker rebuilds it from its input keys.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String?,
    /**
     * Optional SHA-256 checksum of the APK.
     */
    val sha256: String? = null,
)
