package uk.co.beltebex.cipher.core

/**
 * Single source of truth for server endpoints.
 */
object AppConfig {
    val baseUrl: String = "https://app.example"
    // Host for cached file previews (media/documents, plus DM avatars).
    val blobBaseUrl: String = "https://app.example"
    val webSocketUrl: String = "https://app.example"
        .replaceFirst("http", "ws")
        .trimEnd('/') + "/ws"
    val livekitUrl: String = "wss://rtc.app.example"
    val callingEnabled: Boolean = "wss://rtc.app.example".isNotBlank()
    val stunServers: List<String> = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302",
    )
}
