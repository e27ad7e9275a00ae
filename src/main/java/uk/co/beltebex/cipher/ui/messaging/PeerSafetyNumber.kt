package uk.co.beltebex.cipher.ui.messaging

/** One peer device's safety-number display row. */
data class PeerSafetyNumber(
    val deviceId: String,
    val deviceLabel: String,
    val safetyNumber: String,
    val verified: Boolean,
    val changedSinceVerified: Boolean,
)
