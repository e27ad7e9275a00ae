package uk.co.beltebex.cipher.messaging.crypto

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator

/**
 * Safety numbers for one pair of devices: 60 digits from both identity keys and device ids, the
 * same on both sides whichever computes them.
 */
object SafetyNumber {
    private const val ITERATIONS = 5200
    private const val VERSION = 2

    fun compute(selfDeviceId: String, selfKey: IdentityKey, peerDeviceId: String, peerKey: IdentityKey): String =
        NumericFingerprintGenerator(ITERATIONS)
            .createFor(VERSION, selfDeviceId.toByteArray(), selfKey, peerDeviceId.toByteArray(), peerKey)
            .displayableFingerprint.displayText

    /** Twelve groups of five digits, four groups a line. */
    fun format(raw: String): String =
        raw.chunked(5).chunked(4).joinToString("\n") { it.joinToString(" ") }
}
