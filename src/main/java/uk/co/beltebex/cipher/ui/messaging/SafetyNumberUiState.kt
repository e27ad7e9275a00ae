package uk.co.beltebex.cipher.ui.messaging

/** The per-conversation safety-number screen state. */
data class SafetyNumberUiState(
    val loading: Boolean = true,
    val peerName: String = "",
    val peers: List<PeerSafetyNumber> = emptyList(),
    val noSessionYet: Boolean = false,
    val error: String? = null,
)
