package uk.co.beltebex.cipher.core

import uk.co.beltebex.cipher.BuildConfig

/**
 * Single source of truth for server endpoints: the build's values, unless the host sets the
 * system property `cipher.server` (for example to a stand-in server on the same machine).
 */
object AppConfig {
    val baseUrl: String get() = System.getProperty("cipher.server") ?: BuildConfig.CIPHER_BASE_URL
    // Host for cached file previews (media/documents, plus DM avatars).
    val blobBaseUrl: String get() = System.getProperty("cipher.server") ?: BuildConfig.CIPHER_BLOB_BASE_URL
    val webSocketUrl: String get() = baseUrl
        .replaceFirst("http", "ws")
        .trimEnd('/') + "/ws"
    val livekitUrl: String = BuildConfig.CIPHER_LIVEKIT_URL
    val callingEnabled: Boolean = BuildConfig.CIPHER_LIVEKIT_URL.isNotBlank()
    val stunServers: List<String> = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302",
    )
}
