package uk.co.beltebex.cipher.messaging.p2p

/** An incoming P2P offer from a remote peer device. */
data class IncomingP2p(
    val peerDeviceId: String,
    val peerAccountId: String,
    val conversationId: String,
    val offerSdp: String,
)
