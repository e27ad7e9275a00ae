package uk.co.beltebex.cipher.ui.messaging

import uk.co.beltebex.cipher.messaging.p2p.P2pMessage
import uk.co.beltebex.cipher.messaging.p2p.P2pStatus

/** The peer-to-peer conversation screen state. */
data class P2pUiState(
    val status: P2pStatus = P2pStatus.CONNECTING,
    val messages: List<P2pMessage> = emptyList(),
    val input: String = "",
    val peerName: String = "",
    val unreachable: Boolean = false,
    val identityChanged: Boolean = false,
)
