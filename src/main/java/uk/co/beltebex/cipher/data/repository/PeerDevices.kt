package uk.co.beltebex.cipher.data.repository

/**
 * The other member of a direct conversation, the ids of that account's devices and the identity
 * key the server now gives for each.
 */
data class PeerDevices(
    val accountId: String,
    val displayName: String,
    val deviceIds: List<String>,
    val identityKeys: Map<String, String> = emptyMap(),
)
