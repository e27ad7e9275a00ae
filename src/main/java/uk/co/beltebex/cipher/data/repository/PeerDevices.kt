package uk.co.beltebex.cipher.data.repository

/** The other member of a direct conversation and the ids of that account's devices. */
data class PeerDevices(
    val accountId: String,
    val displayName: String,
    val deviceIds: List<String>,
)
