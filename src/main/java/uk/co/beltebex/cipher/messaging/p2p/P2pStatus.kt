package uk.co.beltebex.cipher.messaging.p2p

/** State of a direct P2P connection to a partner. */
enum class P2pStatus {
    CONNECTING,

    CONNECTED,

    UNREACHABLE,

    CLOSED,

    FAILED,
}
